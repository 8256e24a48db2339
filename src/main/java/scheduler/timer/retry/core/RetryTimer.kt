package scheduler.timer.retry.core

import java.util.Timer
import java.util.TimerTask

/**
 * Runs action every intervalMillis once started, until cancel() is called or the action returns
 * false. start() while running does nothing, so a second failure does not add a second timer.
 */
class RetryTimer(private val intervalMillis: Long, private val action: () -> Boolean) {

    private var timer: Timer? = null

    @Synchronized
    fun start() {
        if (timer != null) return
        timer = Timer("RetryTimer", true).apply {
            schedule(object : TimerTask() {
                override fun run() {
                    if (!action()) cancel()
                }
            }, intervalMillis, intervalMillis)
        }
    }

    @Synchronized
    fun cancel() {
        timer?.cancel()
        timer = null
    }

    @Synchronized
    fun isRunning(): Boolean = timer != null
}
