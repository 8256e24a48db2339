package com.usercentrics.sdk

import com.usercentrics.sdk.models.common.InitialUIValues
import com.usercentrics.sdk.models.common.InitialView
import com.usercentrics.sdk.models.common.UCError
import com.usercentrics.sdk.models.common.UIVariant
import com.usercentrics.sdk.models.dataFacade.ConsentAction
import com.usercentrics.sdk.models.dataFacade.ConsentType
import com.usercentrics.sdk.models.settings.ConsentStatus
import com.usercentrics.sdk.models.settings.ExtendedSettings
import m.c.a.b
import m.c.a.h.p_2

class Usercentrics(timeoutMillis: Long) {

    private val httpClientConfig: b<*>.() -> Unit

    init {
        // Applies the configured request timeout to the HTTP client
        httpClientConfig = {
            g(p_2.e) {
                g(timeoutMillis)
            }
        }
    }

    /**
     * Order is settings, then merge with storage, then CCPA or TCF setup, and only then view
     * resolution, which is what finally calls the callback.
     */
    fun initialize(
        callback: (InitialUIValues) -> Unit,
        onFailure: (UCError) -> Unit = { logger.error(it.message, it.cause) }
    ) {
        fun initializeWithLanguage(language: String?) {
            settingsInstance.initSettings(activeControllerId, language, { isRestore ->
                dataFacadeInstance.mergeSettingsFromStorage(activeControllerId) {
                    if (isRestore) {
                        // The event dispatcher is only set up on a restore; missing exchange
                        // settings become an empty list rather than skipping it.
                        eventDispatcherInstance.init(settingsInstance.dataExchangeSettings ?: emptyList())
                    }
                    // CCPA is checked first, so when both flags are set TCF is never initialized
                    // on this path.
                    if (settingsInstance.isCCPAEnabled) {
                        // CCPA being enabled is expected to mean settings.ccpa is present; a null
                        // here throws before any callback runs.
                        ccpaInstance.initialize(settingsInstance.settings.ccpa!!)
                    } else if (settingsInstance.isTCFEnabled) {
                        // TCF has to be ready before the settings callback runs
                        tcfInstance.initialize({
                            initSettingsCallback(isRestore, callback, onFailure)
                        }, onFailure)
                        // Without this return the call below would also run, so with TCF enabled
                        // the callback would fire twice: once from TCF's success path and once
                        // directly.
                        return@mergeSettingsFromStorage
                    }
                    initSettingsCallback(isRestore, callback, onFailure)
                }
            }, onFailure)
        }

        // The stored user language is passed as is, including null.
        initializeWithLanguage(storageInstance.getUserLanguage())
    }

    fun getViewToShow(
        callback: (InitialUIValues) -> Unit,
        onFailure: (UCError) -> Unit = { logger.error(it.message, it.cause) }
    ) {
        // Both flags are read before the asynchronous location check so every branch resolves the
        // view from the same values.
        val isFirstTimePageVisit = storageInstance.isFirstTimePageVisit()
        val shouldShowFirstLayerOnVersionChange = settingsInstance.shouldShowFirstLayerOnVersionChange()

        // The implicit-accept result only changes what is recorded on a first visit; for returning
        // visitors it is only passed to resolveInitialView.
        locationInstance.shouldAcceptAllImplicitly(settingsInstance.settings.acceptAllImplicitlyOutsideEU) { shouldAcceptAllImplicitly ->
            if (isFirstTimePageVisit) {
                if (shouldAcceptAllImplicitly) {
                    // First visit where implicit acceptance applies: every service is stored as
                    // granted, tagged as a non-EU implicit consent.
                    dataFacadeInstance.execute(
                        activeControllerId,
                        settingsInstance.updateServicesWithConsent(settingsInstance.services, ConsentStatus.TRUE),
                        ConsentAction.NON_EU_REGION,
                        ConsentType.IMPLICIT
                    ) {
                        // Set before the callback so code inside it already sees the SDK as
                        // initialized.
                        isInitialized = true
                        val initialValues = resolveInitialView(
                            shouldAcceptAllImplicitly,
                            isFirstTimePageVisit,
                            shouldShowFirstLayerOnVersionChange
                        )
                        // For TCF the UI state is recorded first; the callback only runs from
                        // TCF's success path, so a TCF failure reaches onFailure and the callback
                        // is skipped.
                        if (initialValues.variant == UIVariant.TCF) {
                            if (initialValues.initialLayer == InitialView.FIRST_LAYER) {
                                tcfInstance.setUIAsOpen({ callback(initialValues) }, onFailure)
                            } else {
                                tcfInstance.setUIAsClosed({ callback(initialValues) }, onFailure)
                            }
                        } else {
                            callback(initialValues)
                        }
                    }
                } else {
                    // First visit without implicit acceptance: services are stored unchanged, as
                    // an implicit initial page load.
                    dataFacadeInstance.execute(
                        activeControllerId,
                        settingsInstance.services,
                        ConsentAction.INITIAL_PAGE_LOAD,
                        ConsentType.IMPLICIT
                    ) {
                        isInitialized = true
                        val initialValues = resolveInitialView(
                            shouldAcceptAllImplicitly,
                            isFirstTimePageVisit,
                            shouldShowFirstLayerOnVersionChange
                        )
                        if (initialValues.variant == UIVariant.TCF) {
                            if (initialValues.initialLayer == InitialView.FIRST_LAYER) {
                                tcfInstance.setUIAsOpen({ callback(initialValues) }, onFailure)
                            } else {
                                tcfInstance.setUIAsClosed({ callback(initialValues) }, onFailure)
                            }
                        } else {
                            callback(initialValues)
                        }
                    }
                }
            } else {
                // Returning visit: no consent is recorded, stored state is only merged back in.
                dataFacadeInstance.mergeSettingsFromStorage(activeControllerId) {
                    isInitialized = true
                    val initialValues = resolveInitialView(
                        shouldAcceptAllImplicitly,
                        isFirstTimePageVisit,
                        shouldShowFirstLayerOnVersionChange
                    )
                    if (initialValues.variant == UIVariant.TCF) {
                        if (initialValues.initialLayer == InitialView.FIRST_LAYER) {
                            tcfInstance.setUIAsOpen({ callback(initialValues) }, onFailure)
                        } else {
                            tcfInstance.setUIAsClosed({ callback(initialValues) }, onFailure)
                        }
                    } else {
                        callback(initialValues)
                    }
                }
            }
        }
    }

    fun acceptAllServices(
        callback: () -> Unit,
        onFailure: (UCError) -> Unit = { logger.error(it.message, it.cause) }
    ) {
        dataFacadeInstance.execute(
            activeControllerId,
            settingsInstance.updateServicesWithConsent(settingsInstance.services, ConsentStatus.TRUE),
            ConsentAction.ACCEPT_ALL_SERVICES,
            ConsentType.EXPLICIT,
            onFailure,
            callback
        )
    }

    fun acceptAllServicesInCategory(
        categorySlug: String,
        callback: () -> Unit,
        onFailure: (UCError) -> Unit = { logger.error(it.message, it.cause) }
    ) {
        // Uses the same action as accepting everything; only the service list is narrowed to the
        // category.
        dataFacadeInstance.execute(
            activeControllerId,
            settingsInstance.updateServicesWithConsent(
                settingsInstance.getServicesFromCategory(categorySlug),
                ConsentStatus.TRUE
            ),
            ConsentAction.ACCEPT_ALL_SERVICES,
            ConsentType.EXPLICIT,
            onFailure,
            callback
        )
    }

    fun denyAllServices(
        callback: () -> Unit,
        onFailure: (UCError) -> Unit = { logger.error(it.message, it.cause) }
    ) {
        dataFacadeInstance.execute(
            activeControllerId,
            settingsInstance.updateServicesWithConsent(settingsInstance.services, ConsentStatus.FALSE),
            ConsentAction.DENY_ALL_SERVICES,
            ConsentType.EXPLICIT,
            onFailure,
            callback
        )
    }

    fun denyAllServicesInCategory(
        categorySlug: String,
        callback: () -> Unit,
        onFailure: (UCError) -> Unit = { logger.error(it.message, it.cause) }
    ) {
        dataFacadeInstance.execute(
            activeControllerId,
            settingsInstance.updateServicesWithConsent(
                settingsInstance.getServicesFromCategory(categorySlug),
                ConsentStatus.FALSE
            ),
            ConsentAction.DENY_ALL_SERVICES,
            ConsentType.EXPLICIT,
            onFailure,
            callback
        )
    }

    fun changeLanguage(
        language: String?,
        callback: () -> Unit,
        onFailure: (UCError) -> Unit = { logger.error(it.message, it.cause) }
    ) {
        settingsInstance.changeLanguage(activeControllerId, language, {
            // The merged view is read after the language change so stored consent carries over
            // into the reloaded settings.
            val mergedServicesAndSettingsFromStorage = dataFacadeInstance.getMergedServicesAndSettingsFromStorage()
            val mergedSettings = mergedServicesAndSettingsFromStorage.mergedSettings
            val mergedServices = mergedServicesAndSettingsFromStorage.mergedServices

            // Rebuild the settings so the stored services land in their categories
            settingsInstance.settings = ExtendedSettings(
                mergedSettings.acceptAllImplicitlyOutsideEU,
                settingsInstance.mergeServicesIntoExistingCategories(mergedServices),
                mergedSettings.ccpa,
                mergedSettings.ccpaui,
                mergedSettings.controllerId,
                mergedSettings.dataExchangeSettings,
                mergedSettings.id,
                mergedSettings.isTcfEnabled,
                mergedSettings.showFirstLayerOnVersionChange,
                mergedSettings.tcf,
                mergedSettings.tcfui,
                mergedSettings.ui,
                mergedSettings.version
            )
            // Persisted from the merged settings and services, not from the rebuilt
            // ExtendedSettings above.
            storageInstance.saveSettings(storageInstance.mapStorageSettings(mergedSettings, mergedServices))

            if (settingsInstance.isTCFEnabled) {
                // TCF texts follow the language too; the callback waits until TCF is done.
                tcfInstance.changeLanguage(language, { callback() }, onFailure)
            } else {
                callback()
            }
        }, onFailure)
    }

    private fun initSettingsCallback(
        isRestore: Boolean,
        callback: (InitialUIValues) -> Unit,
        onFailure: (UCError) -> Unit = { logger.error(it.message, it.cause) }
    ) {
        // Initialization always ends by resolving the view, which is how initialize's callback
        // receives InitialUIValues.
        getViewToShow(callback, onFailure)
    }
}
