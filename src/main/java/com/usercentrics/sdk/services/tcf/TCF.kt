/*
 * Drives IAB TCF 2.0 consent in stages. initialize fetches the vendor list, then initModel builds
 * a TC model from the stored TC string and starts the CMP API; until then gvl, tcModel and cmpApi
 * are null, so most calls either do nothing or report a failure. Accept all, deny all and
 * updateChoices change the model's id sets and then go through save, which encodes, stores and
 * sends the TC string and refreshes the CMP API. tcfData is the UI snapshot, rebuilt from the
 * vendor list and the model after each change, and setAll reads it, so bulk decisions act on what
 * was last shown.
 */
package com.usercentrics.sdk.services.tcf

import com.usercentrics.sdk.models.common.UCError
import com.usercentrics.sdk.models.dataFacade.ConsentAction
import com.usercentrics.sdk.models.dataFacade.ConsentType
import com.usercentrics.sdk.services.api.ConsentsApi
import com.usercentrics.sdk.services.api.HttpRequests
import com.usercentrics.sdk.services.deviceStorage.DeviceStorage
import com.usercentrics.sdk.services.settings.SettingsService
import app.gvl.GlobalVendorList
import app.tcf.restrictions.IntIdSet
import com.usercentrics.sdk.models.tcf.TCFOptions
import com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApi
import com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel
import com.usercentrics.sdk.services.iabtcf.core.StringOrNumber
import com.usercentrics.sdk.services.iabtcf.core.TCModel
import com.usercentrics.sdk.services.tcf.interfaces.IdAndName
import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import com.usercentrics.sdk.services.tcf.interfaces.TCFFeature
import com.usercentrics.sdk.services.tcf.interfaces.TCFPurpose
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialFeature
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialPurpose
import com.usercentrics.sdk.services.tcf.interfaces.TCFStack
import com.usercentrics.sdk.services.tcf.interfaces.TCFUserDecisions
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor
import tcf.core.codec.TCString
import tcf.core.model.IABTCFKeys

/**
 * The layer of the TCF UI a decision was taken on.
 */
enum class TCF_DECISION_UI_LAYER {
    FIRST_LAYER,
    SECOND_LAYER
}

/**
 * The TCF 2.0 side of the SDK: loads the vendor list (purposes, special purposes, features,
 * special features, stacks and the selected vendors) from the consents server, keeps the user's
 * choices in a TC model, builds the TCF data the UI shows from both, encodes the TC string, stores
 * it with the IABTCF_* keys, sends it with the consents and answers the CMP API from the model.
 */
internal class TCF(
    private val settingsInstance: SettingsService,
    private val storageInstance: DeviceStorage,
    private val consentsApi: ConsentsApi,
    private val httpRequests: HttpRequests
) {
    /**
     * Starts empty and is replaced by buildTCFData after initialisation, after a language change
     * and after each save.
     */
    private var tcfData = TCFData(listOf(), listOf(), listOf(), listOf(), listOf(), listOf())
    /**
     * A blank value means the vendor list keeps its default language and the model keeps its
     * default consent language.
     */
    private var language: String = ""
    /**
     * Passed to the CMP API on each update so that it can report whether the UI is showing.
     */
    private var isUIOpen = false
    /**
     * These three are set together in initModel and stay null until the vendor list has loaded.
     */
    private var gvl: GlobalVendorList? = null
    private var tcModel: TCModel? = null
    private var cmpApi: CmpApi? = null

    /**
     * True when the settings list vendors the user has not been shown yet.
     */
    val selectedVendorsIncludeNonDisclosed: Boolean
        get() {
            // These are the vendor ids stored by the last save.
            val disclosed = storageInstance.fetchTCFData().vendorsDisclosed
            // Example: settings list 1, 2 and 3 and storage holds 1 and 2, so the result is true
            // because 3 was never disclosed.
            return settingsInstance.getTCFVendorIds().any { !disclosed.contains(it) }
        }

    /**
     * Loads the vendor list in the settings language, restores the stored TC string into a new TC
     * model and starts the CMP API. onSuccess runs on the HTTP callback thread once all is ready.
     */
    fun initialize(onSuccess: () -> Unit, onFailure: (UCError) -> Unit) {
        language = settingsInstance.getSettings().tcfui?.language?.selected ?: ""
        // Without TCF options nothing is fetched and onFailure is called at once, on the caller's
        // thread.
        val options = settingsInstance.getSettings().tcf ?: return onFailure(UCError("TCF options missing", IllegalStateException()))
        // Catches exceptions thrown while setting up the request; failures after that arrive
        // through the callbacks below.
        try {
            // The base URL is set on the class before any instance is created.
            GlobalVendorList.setBaseUrl(options.consensuSubdomain)
            val vendorList = GlobalVendorList(RestClientWrapper(httpRequests))
            vendorList.readyPromise({
                // One continuation serves both paths, so the model is built the same way whether
                // or not a language switch comes first.
                val useVendorList = {
                    initModel(vendorList, options)
                    onSuccess()
                }
                // With a language, the translated list is loaded before the model is built; if
                // that load fails, onSuccess is never called.
                if (language.isBlank()) useVendorList() else vendorList.changeLanguage(language, useVendorList) {
                    onFailure(UCError(it.message ?: "vendor list language", it))
                }
            }) { onFailure(UCError(it.message ?: "vendor list", it)) }
        } catch (e: Throwable) {
            onFailure(UCError(e.message ?: "vendor list", e))
        }
    }

    private fun initModel(vendorList: GlobalVendorList, options: TCFOptions) {
        // Narrows the vendor list to the vendors the settings select; an empty id list keeps every
        // vendor.
        if (options.vendorIds.isNotEmpty()) vendorList.rebuildForVendors(options.vendorIds)
        gvl = vendorList
        val model = TCModel(vendorList)
        val storedTCString = storageInstance.fetchTCString()
        // Decoding restores the previous session's fields and id sets into the model; the
        // assignments below then overwrite the metadata from the current options and vendor list,
        // so those take precedence over what was stored.
        if (storedTCString.isNotBlank()) {
            try {
                TCString.decode(storedTCString, model)
            } catch (e: Throwable) {
                // an unreadable stored string is replaced by the next decision
            }
        }
        model.cmpId = StringOrNumber.Int(options.cmpId)
        model.cmpVersion = StringOrNumber.Int(options.cmpVersion)
        model.vendorListVersion = vendorList.vendorListVersion?.let { StringOrNumber.Int(it) }
        model.policyVersion = vendorList.tcfPolicyVersion ?: 2
        model.isServiceSpecific = options.isServiceSpecific
        model.purposeOneTreatment = options.purposeOneTreatment
        // A blank country code falls back to AA, the same default TCModel starts with.
        model.publisherCountryCode = options.publisherCountryCode.ifBlank { "AA" }
        // Only a two-letter language is copied, upper-cased: "de" becomes "DE", while "pt-BR"
        // leaves the model's default.
        if (language.length == 2) model.consentLanguage = language.toUpperCase()
        tcModel = model
        // A new CMP API is made on each initialisation; the next line gives it the stored string
        // and the UI state.
        cmpApi = CmpApi(options.cmpId, options.cmpVersion, options.isServiceSpecific, null, storageInstance, RestClientWrapper(httpRequests))
        updateCmpApi(storedTCString)
        // This builds the first snapshot, with the stored choices already in the model.
        tcfData = buildTCFData()
    }

    fun changeLanguage(language: String?, onSuccess: () -> Unit, onFailure: (UCError) -> Unit) {
        // A blank language changes nothing and still reports success.
        if (language.isNullOrBlank()) return onSuccess()
        this.language = language
        // Before the vendor list has loaded, only the field is updated and success is reported.
        val vendorList = gvl ?: return onSuccess()
        vendorList.changeLanguage(language, {
            // The model gets the new language only after the translated list has arrived, so a
            // failed load keeps the old consent language.
            tcModel?.consentLanguage = language.toUpperCase()
            tcfData = buildTCFData()
            onSuccess()
        }) { onFailure(UCError(it.message ?: "vendor list language", it)) }
    }

    /**
     * Returns the last built snapshot, which stays empty until initialisation finishes.
     */
    fun getTCFData(): TCFData = tcfData

    /**
     * Re-sends the stored string with the open flag so that CMP API callers see the UI state; this
     * path never calls onFailure.
     */
    fun setUIAsOpen(onSuccess: () -> Unit, onFailure: (UCError) -> Unit) {
        isUIOpen = true
        updateCmpApi(storageInstance.fetchTCString())
        onSuccess()
    }

    fun setUIAsClosed(onSuccess: () -> Unit, onFailure: (UCError) -> Unit) {
        // Mirrors setUIAsOpen with the flag cleared.
        isUIOpen = false
        updateCmpApi(storageInstance.fetchTCString())
        onSuccess()
    }

    fun acceptAllDisclosed(fromLayer: TCF_DECISION_UI_LAYER, onSuccess: () -> Unit, onFailure: (UCError) -> Unit) {
        // setAll works from the vendors, purposes and special features in tcfData, so only items
        // shown in the snapshot change.
        setAll(true)
        save(ConsentAction.ACCEPT_ALL_SERVICES, onSuccess, onFailure)
    }

    fun denyAllDisclosed(fromLayer: TCF_DECISION_UI_LAYER, onSuccess: () -> Unit, onFailure: (UCError) -> Unit) {
        // Clears the same items that accept all would set, then saves them as a denial.
        setAll(false)
        save(ConsentAction.DENY_ALL_SERVICES, onSuccess, onFailure)
    }

    fun updateChoices(
        decisions: TCFUserDecisions,
        fromLayer: TCF_DECISION_UI_LAYER,
        onSuccess: () -> Unit,
        onFailure: (UCError) -> Unit
    ) {
        // Fails before initialisation rather than dropping the decisions.
        val model = tcModel ?: return onFailure(UCError("TCF is not initialized", IllegalStateException()))
        // A null list or a null flag leaves the current state untouched; only the values given
        // change the sets.
        decisions.purposes?.forEach {
            it.consent?.let { consent -> model.purposeConsents.set(it.id, consent) }
            it.legitimateInterestConsent?.let { li -> model.purposeLegitimateInterests.set(it.id, li) }
        }
        decisions.specialFeatures?.forEach { decision ->
            decision.consent?.let { model.specialFeatureOptins.set(decision.id, it) }
        }
        decisions.vendors?.forEach {
            it.consent?.let { consent -> model.vendorConsents.set(it.id, consent) }
            it.legitimateInterestConsent?.let { li -> model.vendorLegitimateInterests.set(it.id, li) }
        }
        // Every decision is saved as UPDATE_SERVICES, whatever mix of values it holds.
        save(ConsentAction.UPDATE_SERVICES, onSuccess, onFailure)
    }

    /**
     * Accept all sets every purpose, special feature and vendor shown; deny all clears them.
     */
    private fun setAll(value: Boolean) {
        // Does nothing before initialisation; save, called right after, reports the failure.
        val model = tcModel ?: return
        tcfData.purposes.forEach {
            model.purposeConsents.set(it.id, value)
            model.purposeLegitimateInterests.set(it.id, value)
        }
        tcfData.specialFeatures.forEach { model.specialFeatureOptins.set(it.id, value) }
        tcfData.vendors.forEach {
            // A vendor gets consent or legitimate interest only if it declares purposes on that
            // basis; a vendor with no legitimate-interest purposes stays cleared even on accept
            // all.
            model.vendorConsents.set(it.id, value && it.showConsentToggle)
            model.vendorLegitimateInterests.set(it.id, value && it.showLegitimateInterestConsentToggle)
        }
    }

    /**
     * Marks the vendors as disclosed, encodes the TC string, stores it with the IABTCF_* keys and
     * the settings, updates the CMP API and sends the decision with the TC string.
     */
    private fun save(action: ConsentAction, onSuccess: () -> Unit, onFailure: (UCError) -> Unit) {
        val model = tcModel ?: return onFailure(UCError("TCF is not initialized", IllegalStateException()))
        // Disclosed vendors accumulate across saves, because nothing is removed here.
        tcfData.vendors.forEach { model.vendorsDisclosed.add(it.id) }
        // TC string times are in deciseconds: 1,600,000,000,000 ms becomes 16,000,000,000.
        val now = System.currentTimeMillis() / 100
        // created is set only at the first save, unless a decoded stored string already filled it
        // in.
        if (model.created == 0L) model.created = now
        model.lastUpdated = now
        val tcString = TCString.encode(model)
        // Stores the settings' vendor ids, which selectedVendorsIncludeNonDisclosed compares
        // against later.
        storageInstance.saveVendorsDisclosed(settingsInstance.getTCFVendorIds())
        storageInstance.saveTCString(tcString)
        storageInstance.saveIABTCFKeys(iabTCFKeys(model, tcString))
        // A save always counts as an explicit user action, even for a deny-all decision.
        storageInstance.setUserActionPerformed(true)
        storageInstance.saveSettings(storageInstance.mapStorageSettings(settingsInstance.getSettings(), settingsInstance.getServices()))
        // The CMP API and the snapshot are refreshed before sending, so callers already see the
        // new choices when onSuccess runs.
        updateCmpApi(tcString)
        tcfData = buildTCFData()
        // The sending result is ignored, and onSuccess does not wait for the backend.
        consentsApi.saveTCFConsents(tcString, settingsInstance.getSettings(), action, ConsentType.EXPLICIT) {}
        onSuccess()
    }

    private fun updateCmpApi(tcString: String?) {
        // Before initialisation there is no CMP API to update.
        val api = cmpApi ?: return
        // a null TC string tells the CMP API that GDPR does not apply
        api.update(if (settingsInstance.getSettings().tcf?.gdprApplies == false) null else tcString, isUIOpen)
        // the CMP API answers from the live model, which also holds the vendor list
        if (CmpApiModel.tcModel != null) {
            // Copies the CMP API model's service-specific flag into this model, then points the
            // CMP API at this model so that both refer to the same object.
            tcModel?.isServiceSpecific = CmpApiModel.tcModel!!.isServiceSpecific
            CmpApiModel.tcModel = tcModel
        }
    }

    private fun iabTCFKeys(model: TCModel, tcString: String): IABTCFKeys {
        val options = settingsInstance.getSettings().tcf
        // The vendor bit strings run to the highest vendor id shown: with ids 8 and 21 each string
        // has 21 characters, and with no vendors the strings are empty.
        val vendorIds = tcfData.vendors.map { it.id }
        return IABTCFKeys(
            cmpSdkId = options?.cmpId,
            cmpSdkVersion = options?.cmpVersion,
            policyVersion = model.policyVersion,
            gdprApplies = if (options?.gdprApplies == false) 0 else 1,
            publisherCC = model.publisherCountryCode,
            purposeOneTreatment = if (model.purposeOneTreatment) 1 else 0,
            useNonStandardStacks = if (model.userNonStandardStacks) 1 else 0,
            tcString = tcString,
            vendorConsents = model.vendorConsents.bits(vendorIds.max() ?: 0),
            vendorLegitimateInterests = model.vendorLegitimateInterests.bits(vendorIds.max() ?: 0),
            purposeConsents = model.purposeConsents.bits(PURPOSE_COUNT),
            purposeLegitimateInterests = model.purposeLegitimateInterests.bits(PURPOSE_COUNT),
            specialFeaturesOptIns = model.specialFeatureOptins.bits(SPECIAL_FEATURE_COUNT),
            publisherConsent = model.publisherConsents.bits(PURPOSE_COUNT),
            publisherLegitimateInterests = model.publisherLegitimateInterests.bits(PURPOSE_COUNT),
            publisherCustomPurposesConsents = model.publisherCustomConsents.bits(model.publisherCustomConsents.maxId),
            publisherCustomPurposesLegitimateInterests = model.publisherCustomLegitimateInterests.bits(model.publisherCustomLegitimateInterests.maxId)
        )
    }

    private fun buildTCFData(): TCFData {
        // Before the vendor list and the model exist, the previous snapshot is returned unchanged.
        val vendorList = gvl ?: return tcfData
        val model = tcModel ?: return tcfData
        val selectedStackIds = settingsInstance.getTCFStacksIds()
        // Only the stacks the settings select are kept, sorted by id so that the lookups below are
        // deterministic.
        val stacks = vendorList.stacks.orEmpty().values.filter { selectedStackIds.contains(it.id) }.sortedBy { it.id }
        val vendors = vendorList.vendors.orEmpty().values.sortedBy { it.id }
        // A purpose that is in several selected stacks is given the lowest stack id, because the
        // stacks are sorted.
        fun stackOfPurpose(id: Int) = stacks.firstOrNull { it.purposes.contains(id) }?.id
        fun stackOfSpecialFeature(id: Int) = stacks.firstOrNull { it.specialFeatures.contains(id) }?.id
        // The vendor list maps are keyed by the id as a string; ids with no name in them are
        // dropped.
        fun names(ids: List<Int>, nameOf: (String) -> String?) =
            ids.mapNotNull { id -> nameOf(id.toString())?.let { IdAndName(id, it) } }
        return TCFData(
            features = vendorList.features.orEmpty().values.sortedBy { it.id }.map {
                TCFFeature(it.description, it.descriptionLegal, it.id, it.name)
            },
            purposes = vendorList.purposes.orEmpty().values.sortedBy { it.id }.map {
                // Consent flags come from the model, so the UI shows the restored or last saved
                // choices.
                TCFPurpose(
                    it.description, it.descriptionLegal, it.id, it.name,
                    consent = model.purposeConsents.contains(it.id),
                    isPartOfASelectedStack = stackOfPurpose(it.id) != null,
                    legitimateInterestConsent = model.purposeLegitimateInterests.contains(it.id),
                    showLegitimateInterestToggle = vendors.any { vendor -> vendor.legIntPurposes.contains(it.id) },
                    stackId = stackOfPurpose(it.id)
                )
            },
            specialFeatures = vendorList.specialFeatures.orEmpty().values.sortedBy { it.id }.map {
                TCFSpecialFeature(
                    it.description, it.descriptionLegal, it.id, it.name,
                    consent = model.specialFeatureOptins.contains(it.id),
                    isPartOfASelectedStack = stackOfSpecialFeature(it.id) != null,
                    stackId = stackOfSpecialFeature(it.id)
                )
            },
            specialPurposes = vendorList.specialPurposes.orEmpty().values.sortedBy { it.id }.map {
                TCFSpecialPurpose(it.description, it.descriptionLegal, it.id, it.name)
            },
            stacks = stacks.map { TCFStack(it.description, it.id, it.name, it.purposes, it.specialFeatures) },
            vendors = vendors.map {
                // The toggles follow the same rule setAll uses: a toggle is shown only when the
                // vendor has purposes of that legal basis.
                TCFVendor(
                    consent = model.vendorConsents.contains(it.id),
                    features = names(it.features) { key -> vendorList.features?.get(key)?.name },
                    flexiblePurposes = names(it.flexiblePurposes) { key -> vendorList.purposes?.get(key)?.name },
                    id = it.id,
                    legitimateInterestConsent = model.vendorLegitimateInterests.contains(it.id),
                    legitimateInterestPurposes = names(it.legIntPurposes) { key -> vendorList.purposes?.get(key)?.name },
                    name = it.name,
                    policyUrl = it.policyUrl,
                    purposes = names(it.purposes) { key -> vendorList.purposes?.get(key)?.name },
                    specialFeatures = names(it.specialFeatures) { key -> vendorList.specialFeatures?.get(key)?.name },
                    specialPurposes = names(it.specialPurposes) { key -> vendorList.specialPurposes?.get(key)?.name },
                    showConsentToggle = it.purposes.isNotEmpty(),
                    showLegitimateInterestConsentToggle = it.legIntPurposes.isNotEmpty()
                )
            }
        )
    }

    /**
     * Turns a boolean choice into add or remove, so setting the same value twice leaves the set
     * unchanged.
     */
    private fun IntIdSet.set(id: Int, value: Boolean) = if (value) add(id) else remove(id)

    /** "1"/"0" per id from 1 to length, the form of the IABTCF_* bit-string keys. */
    private fun IntIdSet.bits(length: Int): String = (1..length).joinToString("") { if (contains(it)) "1" else "0" }

    private companion object {
        /**
         * TCF 2.0 defines ten purposes and two special features; these fix the length of the
         * purpose and special-feature bit strings.
         */
        const val PURPOSE_COUNT = 10
        const val SPECIAL_FEATURE_COUNT = 2
    }
}
