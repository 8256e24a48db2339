/*
 * Forwards each debug, error and warning message, with its optional cause, to a replaceable
 * delegate that by default discards them. When isDebugMode is true, it also prints the message to
 * standard output first.
 */
package com.usercentrics.sdk

/**
 * The UsercentricsLogger allows to delegate the method calls to your logger framework.
 */
class UsercentricsLogger(
    var isDebugMode: Boolean = false,
    var logger: UsercentricsLoggerDelegate = UsercentricsLoggerDelegate(
        { _: String, _: Throwable? -> },
        { _: String, _: Throwable? -> },
        { _: String, _: Throwable? -> }
    )
) {

    // Only the cause's message is added, not its stack trace. For example, "x" with cause "y"
    // prints "[DEBUG]: x | cause: y".
    private fun appendCause(e: Throwable?): String = if (e != null) " | cause: ${e.message}" else ""

    fun debug(message: String, e: Throwable? = null) {
        if (isDebugMode) println("[DEBUG]: $message${appendCause(e)}")
        logger.logDebug(message, e)
    }

    fun error(message: String, e: Throwable? = null) {
        if (isDebugMode) println("[ERROR]: $message${appendCause(e)}")
        logger.logError(message, e)
    }

    fun warning(message: String, e: Throwable? = null) {
        if (isDebugMode) println("[WARNING]: $message${appendCause(e)}")
        logger.logWarning(message, e)
    }
}
