package com.usercentrics.sdk.services.tcf

import com.usercentrics.sdk.models.common.UCError
import com.usercentrics.sdk.models.dataFacade.ConsentAction
import com.usercentrics.sdk.models.dataFacade.ConsentType
import com.usercentrics.sdk.services.api.ConsentsApi
import com.usercentrics.sdk.services.api.HttpRequests
import com.usercentrics.sdk.services.deviceStorage.DeviceStorage
import com.usercentrics.sdk.services.settings.SettingsService
import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import com.usercentrics.sdk.services.tcf.interfaces.TCFUserDecisions

/**
 * The layer of the TCF UI a decision was taken on.
 */
enum class TCF_DECISION_UI_LAYER {
    FIRST_LAYER,
    SECOND_LAYER
}

/**
 * The TCF 2.0 side of the SDK: the TCF data the UI shows, the user's TCF choices, the vendors that
 * were disclosed to the user (uc_tcf) and sending the decisions to the consents backend.
 *
 * Not done yet: loading the global vendor list (app.gvl.GlobalVendorList) and encoding a real TC
 * string; until then the TCF data holds no purposes or vendors and the stored TC string stays as
 * it is.
 */
internal class TCF(
    private val settingsInstance: SettingsService,
    private val storageInstance: DeviceStorage,
    private val consentsApi: ConsentsApi,
    private val httpRequests: HttpRequests
) {
    private var tcfData = TCFData(listOf(), listOf(), listOf(), listOf(), listOf(), listOf())
    private var language: String = ""
    private var isUIOpen = false

    /**
     * True when the settings list vendors the user has not been shown yet.
     */
    val selectedVendorsIncludeNonDisclosed: Boolean
        get() {
            val disclosed = storageInstance.fetchTCFData().vendorsDisclosed
            return settingsInstance.getTCFVendorIds().any { !disclosed.contains(it) }
        }

    fun initialize(onSuccess: () -> Unit, onFailure: (UCError) -> Unit) {
        language = settingsInstance.getSettings().tcfui?.language?.selected ?: ""
        onSuccess()
    }

    fun changeLanguage(language: String?, onSuccess: () -> Unit, onFailure: (UCError) -> Unit) {
        if (!language.isNullOrBlank()) this.language = language
        onSuccess()
    }

    fun getTCFData(): TCFData = tcfData

    fun setUIAsOpen(onSuccess: () -> Unit, onFailure: (UCError) -> Unit) {
        isUIOpen = true
        onSuccess()
    }

    fun setUIAsClosed(onSuccess: () -> Unit, onFailure: (UCError) -> Unit) {
        isUIOpen = false
        onSuccess()
    }

    fun acceptAllDisclosed(fromLayer: TCF_DECISION_UI_LAYER, onSuccess: () -> Unit, onFailure: (UCError) -> Unit) {
        tcfData = tcfData.copy(
            purposes = tcfData.purposes.map { it.copy(consent = true, legitimateInterestConsent = true) },
            specialFeatures = tcfData.specialFeatures.map { it.copy(consent = true) },
            vendors = tcfData.vendors.map { it.copy(consent = true, legitimateInterestConsent = true) }
        )
        save(ConsentAction.ACCEPT_ALL_SERVICES, onSuccess)
    }

    fun denyAllDisclosed(fromLayer: TCF_DECISION_UI_LAYER, onSuccess: () -> Unit, onFailure: (UCError) -> Unit) {
        tcfData = tcfData.copy(
            purposes = tcfData.purposes.map { it.copy(consent = false, legitimateInterestConsent = false) },
            specialFeatures = tcfData.specialFeatures.map { it.copy(consent = false) },
            vendors = tcfData.vendors.map { it.copy(consent = false, legitimateInterestConsent = false) }
        )
        save(ConsentAction.DENY_ALL_SERVICES, onSuccess)
    }

    fun updateChoices(
        decisions: TCFUserDecisions,
        fromLayer: TCF_DECISION_UI_LAYER,
        onSuccess: () -> Unit,
        onFailure: (UCError) -> Unit
    ) {
        tcfData = tcfData.copy(
            purposes = tcfData.purposes.map { purpose ->
                decisions.purposes?.find { it.id == purpose.id }
                    ?.let { purpose.copy(consent = it.consent, legitimateInterestConsent = it.legitimateInterestConsent) } ?: purpose
            },
            specialFeatures = tcfData.specialFeatures.map { feature ->
                decisions.specialFeatures?.find { it.id == feature.id }?.let { feature.copy(consent = it.consent) } ?: feature
            },
            vendors = tcfData.vendors.map { vendor ->
                decisions.vendors?.find { it.id == vendor.id }
                    ?.let { vendor.copy(consent = it.consent, legitimateInterestConsent = it.legitimateInterestConsent) } ?: vendor
            }
        )
        save(ConsentAction.UPDATE_SERVICES, onSuccess)
    }

    /**
     * Marks the settings' vendors as disclosed and sends the decision with the stored TC string.
     */
    private fun save(action: ConsentAction, onSuccess: () -> Unit) {
        storageInstance.saveVendorsDisclosed(settingsInstance.getTCFVendorIds())
        storageInstance.setUserActionPerformed(true)
        consentsApi.saveTCFConsents(storageInstance.fetchTCString(), settingsInstance.getSettings(), action, ConsentType.EXPLICIT) {}
        onSuccess()
    }
}
