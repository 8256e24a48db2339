package scheduler.timer.retry.core

import android.os.Handler
import android.os.Looper

/**
 * Runs action every intervalMillis once started, until cancel() is called or the action returns
 * false. start() while running does nothing, so a second failure does not add a second timer.
 * The action runs on the main looper, the thread the SDK's HTTP callbacks and UI use.
 */
class RetryTimer(private val intervalMillis: Long, private val action: () -> Boolean) {

    private val handler = Handler(Looper.getMainLooper())
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            if (running && action()) handler.postDelayed(this, intervalMillis) else cancel()
        }
    }

    @Synchronized
    fun start() {
        if (running) return
        running = true
        handler.postDelayed(tick, intervalMillis)
    }

    @Synchronized
    fun cancel() {
        running = false
        handler.removeCallbacks(tick)
    }
}
