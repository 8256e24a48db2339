package app

/**
 * Where the app's background helpers (e.g. the coroutine exception handler) write their messages.
 */
interface Logger {
    fun log(message: String)
}
