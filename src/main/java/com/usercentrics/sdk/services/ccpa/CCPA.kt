package com.usercentrics.sdk.services.ccpa

import com.soywiz.klock.DateTime
import com.usercentrics.sdk.UsercentricsLogger
import com.usercentrics.sdk.models.ccpa.CCPAOptions
import com.usercentrics.sdk.models.deviceStorage.StorageCCPA
import com.usercentrics.sdk.services.deviceStorage.DeviceStorage
import privacy.ccpa.data.CCPAData

/**
 * The CCPA ("do not sell my personal information") state: the IAB US-privacy string kept under
 * IABUSPrivacy_String, and the time of the last decision kept under uc_ccpa for re-showing the
 * banner after reshowAfterDays.
 */
internal class CCPA private constructor(
    private val storage: DeviceStorage,
    private val logger: UsercentricsLogger
) {
    private val ccpaStorage = CCPAStorageProxy(storage)
    private var options: CCPAOptions? = null

    companion object {
        const val US_PRIVACY_KEY = "IABUSPrivacy_String"
        const val CCPA_VERSION = 1
        private const val DAY_MILLIS = 86400000.0

        private var instance: CCPA? = null

        /**
         * One CCPA service per storage: a second Usercentrics instance on the same storage reuses it.
         */
        fun createOrReuse(storage: DeviceStorage, logger: UsercentricsLogger): CCPA {
            val existing = instance
            if (existing != null && existing.storage === storage) return existing
            return CCPA(storage, logger).also { instance = it }
        }
    }

    fun initialize(ccpaOptions: CCPAOptions) {
        options = ccpaOptions
        logger.debug("CCPA initialized: $ccpaOptions")
    }

    fun getCcpaVersion(): Int = CCPA_VERSION

    fun getCCPAData(): CCPAData? = CCPAData.fromString(ccpaStorage.getValue(US_PRIVACY_KEY, null))

    fun getCCPADataAsString(): String = (getCCPAData() ?: CCPAData(CCPA_VERSION, null, null, null)).toString()

    fun isOptedOut(): Boolean? = getCCPAData()?.optedOut

    /**
     * Stores the user's choice: notice given, opted out or not, LSPA coverage from the settings.
     */
    fun setCcpaStorage(isOptedOut: Boolean) {
        val data = CCPAData(CCPA_VERSION, true, isOptedOut, options?.iabAgreementExists ?: false)
        ccpaStorage.putValue(US_PRIVACY_KEY, data.toString())
        storage.setCCPATimestamp(StorageCCPA(DateTime.nowUnix()))
    }

    /**
     * True when the user has not decided yet, or the decision is older than reshowAfterDays.
     */
    fun shouldShowFirstLayer(): Boolean {
        val lastDecision = storage.getCCPATimeStamp() ?: return true
        val reshowAfterDays = options?.reshowAfterDays ?: return false
        if (reshowAfterDays <= 0) return false
        return DateTime.nowUnix() - lastDecision.timestampInMillis > reshowAfterDays * DAY_MILLIS
    }
}
