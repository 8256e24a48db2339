/*
 * Persists the SDK's consent state in key-value Storage as JSON strings under StorageKeys:
 * settings, TCF data, the CCPA timestamp, a user-interaction flag, a consent buffer and a string
 * cache, plus raw IABTCF_ keys. Settings are also held in memory: fetchSettings loads them once,
 * and later calls reuse that copy until saveSettings replaces it or clear, init or resetInstance
 * drops it. Reads fall back to defaults (an empty StorageSettings, an empty StorageTCF, an empty
 * string or false) when a key is missing or parsing yields null. The TCF and cache writers read
 * the stored value first and merge into it.
 */
package com.usercentrics.sdk.services.deviceStorage

import com.usercentrics.sdk.Storage
import com.usercentrics.sdk.UsercentricsLogger
import com.usercentrics.sdk.models.dataFacade.DataTransferObject
import com.usercentrics.sdk.models.deviceStorage.CacheEntry
import com.usercentrics.sdk.models.deviceStorage.StorageCCPA
import com.usercentrics.sdk.models.deviceStorage.StorageCache
import com.usercentrics.sdk.models.deviceStorage.StorageKeys
import com.usercentrics.sdk.models.deviceStorage.StorageService
import com.usercentrics.sdk.models.deviceStorage.StorageSettings
import com.usercentrics.sdk.models.deviceStorage.StorageTCF
import com.usercentrics.sdk.models.settings.ExtendedSettings
import com.usercentrics.sdk.models.settings.Service
import com.usercentrics.sdk.utils.tryToParse

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

import tcf.core.model.IABTCFKeys

/**
 * The constructor's storage is only the starting backend, because init and resetInstance swap in a
 * new Storage. For that reason every method goes through storageInstance rather than the
 * constructor argument.
 */
internal class DeviceStorage(storage: Storage, val logger: UsercentricsLogger) {
    /**
     * Lazy in-memory copy of the stored settings, where null means not loaded yet. Every method
     * that swaps or clears storage resets it so that stale settings are not served.
     */
    private var settings: StorageSettings? = null
    private var storageInstance = storage
    /**
     * ignoreUnknownKeys lets stored JSON that carries fields absent from the current models still
     * parse instead of failing.
     */
    private val json = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))

    /* Public methods */

    fun clear() {
        // Removes the settings, user interaction, consent buffer, both CCPA keys, the TCF data and
        // the cache. The settings copy is nulled last, so the next fetchSettings rereads storage
        // and, finding nothing, returns a default StorageSettings.
        clearSettings()
        clearCCPA()
        clearTCF()
        storageInstance.deleteKey(StorageKeys.CACHE_KEY.text)
        settings = null
    }

    fun clearCCPATimestamp() {
        storageInstance.deleteKey(StorageKeys.CCPA.text)
    }

    fun clearStorageByKey(key: String) {
        storageInstance.deleteKey(key)
    }

    fun deleteKey(key: String) {
        storageInstance.deleteKey(key)
    }

    /**
     * Returns the memory copy if present. Otherwise it reads SETTINGS, parses the value when
     * non-blank and substitutes an empty StorageSettings for a missing, blank or unparsable value.
     * It caches the result, so a failed parse is not retried until the copy is reset.
     */
    fun fetchSettings(): StorageSettings = when (val cachedSettings = this.settings) {
        null -> {
            val storedSettings = storageInstance.getValue(StorageKeys.SETTINGS.text, null).let {
                if (!it.isNullOrBlank()) {
                    json.tryToParse(
                        StorageSettings.serializer(),
                        it,
                        logger
                    )
                } else {
                    null
                }
            } ?: StorageSettings()
            settings = storedSettings
            storedSettings
        }
        else -> cachedSettings
    }

    /**
     * This and the other settings getters go through fetchSettings, so the first call may load
     * from storage. They give null when the loaded settings lack that field.
     */
    fun fetchSettingsVersion(): String? {
        val settingsVersion = fetchSettings().version
        return settingsVersion
    }

    /**
     * A missing key, or a parse yielding null, gives a StorageTCF with no vendors and an empty TC
     * string.
     */
    fun fetchTCFData(): StorageTCF = storageInstance.getValue(
        StorageKeys.TCF.text,
        null
    )?.let {
        json.tryToParse(
            StorageTCF.serializer(),
            it,
            logger
        )
    } ?: StorageTCF(emptyList(), "")

    /**
     * Blank or missing data and a null parse all give an empty string rather than null.
     */
    fun fetchTCString(): String {
        val data = storageInstance.getValue(StorageKeys.TCF.text, null)
        if (data.isNullOrBlank()) {
            return ""
        }

        return json.tryToParse(
            StorageTCF.serializer(),
            data,
            logger
        )?.tcString ?: ""
    }

    /**
     * The return statements inside let exit the whole method. Only the exact text true counts, so
     * True, 1 or a blank value all give false.
     */
    fun fetchUserActionPerformed(): Boolean {
        val userActionPerformed = storageInstance.getValue(
            StorageKeys.USER_INTERACTION.text,
            null
        )?.let {
            if (it.isBlank()) {
                return false
            }

            return it == "true"
        } ?: false
        return userActionPerformed
    }

    /**
     * Null when nothing is stored or parsing yields null, so callers must handle an absent
     * timestamp.
     */
    fun getCCPATimeStamp(): StorageCCPA? = storageInstance.getValue(
        StorageKeys.CCPA.text,
        null
    )?.let {
        json.tryToParse(
            StorageCCPA.serializer(),
            it,
            logger
        )
    }

    /**
     * All cache entries live in one StorageCache map under CACHE_KEY. This returns the CacheEntry
     * for key, or null when the map is absent, blank or unparsable, or lacks the key.
     */
    fun getCache(key: String) = storageInstance.getValue(
        StorageKeys.CACHE_KEY.text,
        null
    ).let {
        if (it.isNullOrBlank()) {
            null
        } else {
            json.tryToParse(
                StorageCache.serializer(),
                it,
                logger
            )
        }
    }?.map?.get(key)

    /**
     * Returns the raw JSON written by setConsentBuffer, unparsed, or an empty string if none is
     * stored.
     */
    fun getConsentBuffer(): String = storageInstance.getValue(StorageKeys.CONSENTS_BUFFER.text, null) ?: ""

    fun getControllerId(): String? {
        val controllerId = fetchSettings().controllerId
        return controllerId
    }

    fun getSettingsId(): String? {
        val settingsId = fetchSettings().id
        return settingsId
    }

    fun getSettingsLanguage(): String? {
        val language = fetchSettings().language
        return language
    }

    fun getValue(key: String, default: String? = null) = storageInstance.getValue(key, default)

    /**
     * Unlike getValue, the default passed to storage here is an empty string rather than null.
     */
    fun getValueByKey(key: String): String? = storageInstance.getValue(key, "")

    /**
     * Replaces the backend with a Storage built from context and drops the settings copy, so later
     * reads come from the new store.
     */
    fun init(context: Any) {
        storageInstance = Storage(null, context)
        settings = null
    }

    /**
     * Builds the snapshot to persist: ids and version are copied from settings, and each service
     * is reduced by mapStorageServices. The language is taken from tcfui when TCF is enabled and
     * from ui otherwise.
     */
    fun mapStorageSettings(
        settings: ExtendedSettings,
        services: List<Service>
    ) = StorageSettings(
        settings.controllerId,
        settings.id,
        when (settings.isTcfEnabled) {
            true -> settings.tcfui?.language?.selected!!
            false -> settings.ui?.language?.selected!!
        },
        mapStorageServices(services),
        settings.version
    )

    /**
     * Swaps in a fresh Storage and forgets the cached settings, as init does, but without a
     * caller-supplied context.
     */
    fun resetInstance() {
        storageInstance = Storage(null, "")
        settings = null
    }

    /**
     * Read-merge-write on the single cache map: with {a} stored, saving b yields {a, b}, and
     * saving a again replaces a's entry. If the stored map is missing, blank or unparsable, the
     * written map holds only this key, and whatever was there is discarded.
     */
    fun saveCache(key: String, value: String) {
        val cacheValue = CacheEntry(value)
        val cachedData =
            storageInstance.getValue(StorageKeys.CACHE_KEY.text, null).let {
                if (it.isNullOrBlank()) {
                    null
                } else {
                    json.tryToParse(
                        StorageCache.serializer(),
                        it,
                        logger
                    )
                }
            }?.map?.toMutableMap()?.apply {
                set(
                    key,
                    cacheValue
                )
            } ?: mapOf(key to cacheValue)

        val dataString = json.stringify(StorageCache.serializer(), StorageCache(cachedData))
        storageInstance.putValue(
            StorageKeys.CACHE_KEY.text,
            dataString
        )
    }

    /**
     * Each non-null field is written as its toString under a fixed IABTCF_ key. Null fields are
     * skipped, so a value saved earlier under that key stays in storage.
     */
    fun saveIABTCFKeys(keys: IABTCFKeys) {
        keys.cmpSdkId?.let { storageInstance.putValue("IABTCF_CmpSdkID", it.toString()) }
        keys.cmpSdkVersion?.let { storageInstance.putValue("IABTCF_CmpSdkVersion", it.toString()) }
        keys.policyVersion?.let { storageInstance.putValue("IABTCF_PolicyVersion", it.toString()) }
        keys.gdprApplies?.let { storageInstance.putValue("IABTCF_gdprApplies", it.toString()) }
        keys.publisherCC?.let { storageInstance.putValue("IABTCF_PublisherCC", it.toString()) }
        keys.purposeOneTreatment?.let { storageInstance.putValue("IABTCF_PurposeOneTreatment", it.toString()) }
        keys.useNonStandardStacks?.let { storageInstance.putValue("IABTCF_UseNonStandardStacks", it.toString()) }
        keys.tcString?.let { storageInstance.putValue("IABTCF_TCString", it.toString()) }
        keys.vendorConsents?.let { storageInstance.putValue("IABTCF_VendorConsents", it.toString()) }
        keys.vendorLegitimateInterests?.let { storageInstance.putValue("IABTCF_VendorLegitimateInterests", it.toString()) }
        keys.purposeConsents?.let { storageInstance.putValue("IABTCF_PurposeConsents", it.toString()) }
        keys.purposeLegitimateInterests?.let { storageInstance.putValue("IABTCF_PurposeLegitimateInterests", it.toString()) }
        keys.specialFeaturesOptIns?.let { storageInstance.putValue("IABTCF_SpecialFeaturesOptIns", it.toString()) }
        keys.publisherRestrictions?.let { storageInstance.putValue("IABTCF_PublisherRestrictions", it.toString()) }
        keys.publisherConsent?.let { storageInstance.putValue("IABTCF_PublisherConsent", it.toString()) }
        keys.publisherLegitimateInterests?.let { storageInstance.putValue("IABTCF_PublisherLegitimateInterests", it.toString()) }
        keys.publisherCustomPurposesConsents?.let { storageInstance.putValue("IABTCF_PublisherCustomPurposesConsents", it.toString()) }
        keys.publisherCustomPurposesLegitimateInterests?.let {
            storageInstance.putValue(
                "IABTCF_PublisherCustomPurposesLegitimateInterests",
                it.toString()
            )
        }
    }

    /**
     * Updates the memory copy before writing, so fetchSettings returns the new value at once.
     */
    fun saveSettings(settings: StorageSettings) {
        this.settings = settings
        val settingsJson = json.stringify(
            StorageSettings.serializer(),
            settings
        )
        storageInstance.putValue(StorageKeys.SETTINGS.text, settingsJson)
    }

    fun saveTCFData(tcfData: StorageTCF) {
        storageInstance.putValue(
            StorageKeys.TCF.text,
            json.stringify(
                StorageTCF.serializer(),
                tcfData
            )
        )
    }

    /**
     * Reads the stored TCF data first so that the vendor list survives while only the TC string
     * changes. saveVendorsDisclosed does the same for the other field.
     */
    fun saveTCString(tcString: String) {
        val tcfData = fetchTCFData()
        saveTCFData(
            StorageTCF(
                vendorsDisclosed = tcfData.vendorsDisclosed,
                tcString = tcString
            )
        )
    }

    fun saveVendorsDisclosed(vendorsDisclosed: List<Int>) {
        val tcfData = fetchTCFData()
        saveTCFData(
            StorageTCF(
                vendorsDisclosed = vendorsDisclosed,
                tcString = tcfData.tcString
            )
        )
    }

    fun setCCPATimestamp(ccpaTimestamp: StorageCCPA) {
        storageInstance.putValue(
            StorageKeys.CCPA.text,
            json.stringify(
                StorageCCPA.serializer(),
                ccpaTimestamp
            )
        )
    }

    fun setCMPID(value: String) {
        storageInstance.putValue(StorageKeys.CMP_ID.text, value)
    }

    /**
     * The map serializer writes the Double keys as JSON object keys. getConsentBuffer returns this
     * text unparsed.
     */
    fun setConsentBuffer(consents: Map<Double, DataTransferObject>) {
        storageInstance.putValue(
            StorageKeys.CONSENTS_BUFFER.text,
            json.stringify(MapSerializer(Double.serializer(), DataTransferObject.serializer()), consents)
        )
    }

    /**
     * Stored as the text true or false, which fetchUserActionPerformed compares against true.
     */
    fun setUserActionPerformed(performed: Boolean) {
        storageInstance.putValue(
            StorageKeys.USER_INTERACTION.text,
            performed.toString()
        )
    }

    fun setValue(key: String, value: String) {
        storageInstance.putValue(key, value)
    }

    /**
     * Goes through fetchSettings, so missing or unparsable settings are judged on the default
     * StorageSettings it substitutes.
     */
    fun settingsExist(): Boolean {
        return fetchSettings().isObjectWithValues()
    }

    /**
     * True while no settings of a previous visit are stored.
     */
    fun isFirstTimePageVisit(): Boolean = !settingsExist()

    /* Private methods */

    private fun clearCCPA() {
        storageInstance.deleteKey(StorageKeys.CCPA.text)
        storageInstance.deleteKey("IABUSPrivacy_String")
    }

    /**
     * USER_INTERACTION and CONSENTS_BUFFER are removed with the settings, so after clear
     * fetchUserActionPerformed gives false and getConsentBuffer gives an empty string.
     */
    private fun clearSettings() {
        storageInstance.deleteKey(StorageKeys.SETTINGS.text)
        storageInstance.deleteKey(StorageKeys.USER_INTERACTION.text)
        storageInstance.deleteKey(StorageKeys.CONSENTS_BUFFER.text)
    }

    private fun clearTCF() {
        storageInstance.deleteKey(StorageKeys.TCF.text)
    }

    private fun mapStorageServices(
        vendors: List<Service>
    ) = vendors.map {
        // The service id and processorId are kept. History and status are copied from the
        // service's consent.
        StorageService(
            history = it.consent.history,
            id = it.id,
            processorId = it.processorId,
            status = it.consent.status
        )
    }
}
