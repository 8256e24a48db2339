/*
 * Continues SDK setup once a language is chosen: it records that language on the shared
 * Usercentrics instance and asks settingsInstance to load the settings for it.
 */
package com.usercentrics.sdk

import com.usercentrics.sdk.models.common.InitialUIValues
import com.usercentrics.sdk.models.common.UCError

internal class InitializeWithLanguageResolved(
        internal val usercentrics: Usercentrics,
        internal val callback: (InitialUIValues) -> Unit,
        internal val onFailure: (UCError) -> Unit) : (String) -> Unit {

    override fun invoke(resolvedLanguage: String) {
        usercentrics.jsonFileLanguage = resolvedLanguage

        usercentrics.logger.debug("Language Resolver: ${usercentrics.jsonFileLanguage}")

        // A blank activeControllerId becomes null, and InitializeSettingsCallback is told whether
        // an id was present.
        val controllerId = if (usercentrics.activeControllerId.isBlank()) null else usercentrics.activeControllerId

        usercentrics.settingsInstance.initSettings(
                usercentrics.settingsId,
                usercentrics.jsonFileVersion,
                usercentrics.jsonFileLanguage,
                controllerId,
                InitializeSettingsCallback(this, controllerId != null),
                onFailure)
    }
}
