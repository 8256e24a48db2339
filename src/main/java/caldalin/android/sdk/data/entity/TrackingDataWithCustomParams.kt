package caldalin.android.sdk.data.entity

/**
 * A tracking request together with its custom parameters, as the DAO reads them.
 */
data class TrackingDataWithCustomParams(
    val trackingData: TrackingData,
    val customParams: List<CustomParam>
)
