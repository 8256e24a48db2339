/*
 * Error logging sink that discards every message and cause.
 */
package com.usercentrics.sdk

internal object NoOpLogError : (String, Throwable?) -> Unit {
    override fun invoke(message: String, cause: Throwable?) {
        //no op
    }
}
