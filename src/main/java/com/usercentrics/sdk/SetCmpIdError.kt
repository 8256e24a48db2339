/*
 * Logs the message and cause of a failed CMP id update at error level.
 */
package com.usercentrics.sdk

import com.usercentrics.sdk.models.common.UCError

internal class SetCmpIdError(
    private val usercentrics: Usercentrics
) : (UCError) -> Unit {

    override fun invoke(error: UCError) {
        usercentrics.logger.error(error.message, error.cause)
    }
}
