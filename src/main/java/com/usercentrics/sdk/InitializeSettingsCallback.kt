package com.usercentrics.sdk

/**
 * Runs once the settings are loaded for a language resolved by InitializeWithLanguageResolved:
 * marks the SDK as initialised and continues with the restore or the view resolution.
 */
internal class InitializeSettingsCallback(
        private val resolver: InitializeWithLanguageResolved,
        private val isRestore: Boolean) : () -> Unit {

    override fun invoke() {
        val usercentrics = resolver.usercentrics
        usercentrics.isInitialized = true
        usercentrics.initSettingsCallback(isRestore, resolver.callback, resolver.onFailure)
    }
}
