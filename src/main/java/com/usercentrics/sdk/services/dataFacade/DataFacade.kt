package com.usercentrics.sdk.services.dataFacade

import com.soywiz.klock.DateTime
import com.usercentrics.sdk.UsercentricsLogger
import com.usercentrics.sdk.models.api.GraphQLConsentString
import com.usercentrics.sdk.models.api.SaveConsentsData
import com.usercentrics.sdk.models.api.UserConsentResponse
import com.usercentrics.sdk.models.common.UCError
import com.usercentrics.sdk.models.dataFacade.ConsentAction
import com.usercentrics.sdk.models.dataFacade.ConsentHistory
import com.usercentrics.sdk.models.dataFacade.ConsentType
import com.usercentrics.sdk.models.dataFacade.Versions
import com.usercentrics.sdk.models.settings.ExtendedSettings
import com.usercentrics.sdk.models.settings.Service
import com.usercentrics.sdk.services.api.ConsentsApi
import com.usercentrics.sdk.services.deviceStorage.DeviceStorage
import com.usercentrics.sdk.services.eventDispatcher.EventDispatcher
import com.usercentrics.sdk.services.settings.SettingsService
import com.usercentrics.sdk.utils.getApplicationVersion
import com.usercentrics.sdk.utils.mapDataTransferObject
import com.usercentrics.sdk.utils.millisToSeconds
import kotlinx.serialization.json.Json

/**
 * The settings and services as they stand after the stored consents were merged in.
 */
internal data class MergedServicesSettings(
    val mergedSettings: ExtendedSettings,
    val mergedServices: List<Service>
)

/**
 * Records consent decisions: appends them to each service's history, keeps the settings service
 * and the device storage up to date, tells the listeners (uc_consent_status) and sends them to
 * the consents backend (which buffers them when sending fails). Also restores stored and
 * server-side consents into freshly loaded settings.
 */
internal class DataFacade(
    private val consentsApi: ConsentsApi,
    private val settingsInstance: SettingsService,
    private val storageInstance: DeviceStorage,
    private val eventDispatcher: EventDispatcher,
    private val json: Json,
    private val logger: UsercentricsLogger
) {

    /**
     * Saves the given (already updated) services with the action and type, then calls onSuccess.
     * Sending happens in the background; onSuccess does not wait for the backend.
     */
    fun execute(
        controllerId: String,
        services: List<Service>,
        consentAction: ConsentAction,
        consentType: ConsentType,
        consentString: GraphQLConsentString? = null,
        onSuccess: () -> Unit
    ) {
        val settings = settingsInstance.getSettings()
        if (controllerId.isNotBlank()) {
            settingsInstance.setControllerId(controllerId)
        }
        val eventTime = DateTime.nowUnix()
        val language = selectedLanguage(settings)

        val servicesWithHistory = services.map { service ->
            val entry = ConsentHistory(
                action = consentAction,
                status = service.consent.status,
                type = consentType,
                language = language,
                timestampInSeconds = eventTime.millisToSeconds(),
                versions = Versions(
                    application = getApplicationVersion(),
                    service = service.version,
                    settings = settings.version
                )
            )
            service.copy(consent = service.consent.copy(history = service.consent.history + entry))
        }

        settingsInstance.setCategories(settingsInstance.mergeServicesIntoExistingCategories(servicesWithHistory))
        saveSettingsToStorage()

        val dataTransferObject = mapDataTransferObject(
            settingsInstance.getSettings(),
            servicesWithHistory,
            consentAction,
            consentType,
            eventTime = eventTime
        )
        eventDispatcher.dispatch(dataTransferObject)
        consentsApi.saveConsents(SaveConsentsData(dataTransferObject, consentString))
        onSuccess()
    }

    /**
     * Same as the five-argument form, with onFailure accepted for callers that pass one; the save
     * itself does not fail (an unsent consent is buffered).
     */
    fun execute(
        controllerId: String,
        services: List<Service>,
        consentAction: ConsentAction,
        consentType: ConsentType,
        onFailure: (UCError) -> Unit,
        onSuccess: () -> Unit
    ) {
        execute(controllerId, services, consentAction, consentType, null, onSuccess)
    }

    /**
     * Copies status and history of the services stored on the device into the loaded settings, if
     * the stored settings belong to the same settings id.
     */
    fun mergeSettingsFromStorage(controllerId: String, callback: () -> Unit) {
        val merged = getMergedServicesAndSettingsFromStorage()
        if (controllerId.isNotBlank()) {
            settingsInstance.setControllerId(controllerId)
        }
        settingsInstance.setCategories(settingsInstance.mergeServicesIntoExistingCategories(merged.mergedServices))
        callback()
    }

    fun getMergedServicesAndSettingsFromStorage(): MergedServicesSettings {
        val settings = settingsInstance.getSettings()
        val stored = storageInstance.fetchSettings()
        val services = settingsInstance.getServices()
        if (stored.id != settings.id || stored.services.isEmpty()) {
            return MergedServicesSettings(settings, services)
        }
        val mergedServices = services.map { service ->
            val storedService = stored.services.find { it.id == service.id }
            if (storedService == null || service.isEssential) {
                service
            } else {
                service.copy(consent = service.consent.copy(history = storedService.history, status = storedService.status))
            }
        }
        val mergedSettings = if (stored.controllerId.isNotBlank()) settings.copy(controllerId = stored.controllerId) else settings
        return MergedServicesSettings(mergedSettings, mergedServices)
    }

    /**
     * Restores the consents of controllerId: first those stored on this device, then the newer
     * ones the consents backend holds for it. When the backend cannot be reached the stored
     * consents are kept; onFailure is called only if there were none.
     */
    fun restoreUserSession(controllerId: String, onSuccess: () -> Unit, onFailure: (UCError) -> Unit) {
        val hadStoredConsents = storageInstance.fetchSettings().let { it.controllerId == controllerId && it.services.isNotEmpty() }
        mergeSettingsFromStorage(controllerId) {
            consentsApi.fetchUserConsents(controllerId, { consents ->
                applyUserConsents(consents)
                // consents on the server mean the user decided on another device
                if (consents.isNotEmpty()) storageInstance.setUserActionPerformed(true)
                settingsInstance.setControllerId(controllerId)
                saveSettingsToStorage()
                onSuccess()
            }, { error ->
                logger.debug("Restoring the session from the backend failed", error.cause)
                if (hadStoredConsents) onSuccess() else onFailure(error)
            })
        }
    }

    private fun applyUserConsents(consents: List<UserConsentResponse>) {
        val latestByTemplate = consents
            .groupBy { it.templateId }
            .mapValues { entry -> entry.value.maxBy { it.timestampInSeconds.toDoubleOrNull() ?: 0.0 }!! }
        val updated = settingsInstance.getServices().map { service ->
            val remote = latestByTemplate[service.id]
            val localLatest = service.consent.history.map { it.timestampInSeconds }.max() ?: 0.0
            val remoteTime = remote?.timestampInSeconds?.toDoubleOrNull() ?: 0.0
            if (remote == null || service.isEssential || remoteTime <= localLatest) {
                service
            } else {
                val history = consents.filter { it.templateId == service.id }.sortedBy { it.timestampInSeconds.toDoubleOrNull() ?: 0.0 }.map {
                    ConsentHistory(ConsentAction.values().first { action -> action.text == it.action }, it.status,
                        ConsentType.values().first { type -> type.text == it.updatedBy }, "",
                        it.timestampInSeconds.toDoubleOrNull() ?: 0.0, Versions("", "", it.settingsVersion))
                }
                service.copy(consent = service.consent.copy(status = remote.status, history = history))
            }
        }
        settingsInstance.setCategories(settingsInstance.mergeServicesIntoExistingCategories(updated))
    }

    private fun saveSettingsToStorage() {
        val settings = settingsInstance.getSettings()
        storageInstance.saveSettings(storageInstance.mapStorageSettings(settings, settingsInstance.getServices()))
    }

    private fun selectedLanguage(settings: ExtendedSettings): String =
        (if (settings.isTcfEnabled) settings.tcfui?.language?.selected else settings.ui?.language?.selected) ?: ""
}
