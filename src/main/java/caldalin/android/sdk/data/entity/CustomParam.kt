package caldalin.android.sdk.data.entity

/**
 * A custom parameter (row of `custom_params`) belonging to the tracking request with id trackId.
 */
data class CustomParam(
    val customId: Long = 0,
    val trackId: Long,
    val paramKey: String? = null,
    val paramValue: String? = null
)
