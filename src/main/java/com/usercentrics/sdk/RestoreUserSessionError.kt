/*
 * Error handler that logs the message and cause of a failed session restore.
 */
package com.usercentrics.sdk

import com.usercentrics.sdk.models.common.UCError

@Suppress("UNUSED")
internal class RestoreUserSessionError(
    private val usercentrics: Usercentrics
) : (UCError) -> Unit {

    override fun invoke(error: UCError) {
        usercentrics.logger.error(error.message, error.cause)
    }
}
