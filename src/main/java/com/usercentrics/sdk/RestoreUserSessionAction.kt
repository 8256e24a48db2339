/*
 * Restores a saved user session for one controller id, then lets Usercentrics choose which view to
 * show.
 */
package com.usercentrics.sdk

import com.usercentrics.sdk.models.common.InitialUIValues
import com.usercentrics.sdk.models.common.UCError

internal class RestoreUserSessionAction(
        private val usercentrics: Usercentrics,
        private val controllerId: String,
        private val callback: (InitialUIValues) -> Unit,
        private val onFailure: (UCError) -> Unit) : () -> Unit {

    override fun invoke() {
        val shouldShowVersion = usercentrics.settingsInstance.shouldShowFirstLayerOnVersionChange()
        // If there are no data exchange settings, the dispatcher starts with an empty list. A
        // successful restore passes shouldShowVersion on to getViewToShow, and a failed one goes
        // straight to onFailure.
        usercentrics.eventDispatcherInstance.init(usercentrics.settingsInstance.getDataExchangeSettings()
                ?: listOf())
        usercentrics.dataFacadeInstance.restoreUserSession(controllerId, {
            usercentrics.getViewToShow(shouldShowVersion, callback, onFailure)
        }, onFailure)
    }
}
