package caldalin.android.sdk.data.entity

/**
 * One tracking request as stored in the `tracking_data` table, with the device and app facts it
 * reports. An id of 0 means "not stored yet"; the insert lets SQLite assign one.
 */
data class TrackingData(
    val id: Long = 0,
    val contextName: String? = null,
    val apiLevel: String? = null,
    val osVersion: String? = null,
    val deviceManufacturer: String? = null,
    val deviceModel: String? = null,
    val country: String? = null,
    val language: String? = null,
    val screenResolution: String? = null,
    val timeZone: String? = null,
    val timeStamp: String? = null,
    val forceNewSession: String? = null,
    val appFirstOpen: String? = null,
    val caldalinVersion: String? = null,
    val appVersionName: String? = null,
    val appVersionCode: String? = null,
    val requestState: RequestState? = null
) {
    /** Where a stored request is on its way to the tracking server. */
    enum class RequestState {
        NEW,
        FAILED,
        DONE
    }
}
