/*
 * Holds one shipment price, which Gson reads from the JSON fields type and value; a missing value
 * stays 0.0.
 */
package de.dallera.app.models.parcel

import java.io.Serializable

import com.google.gson.annotations.SerializedName

data class ParcelShipmentPrice(
    @SerializedName("type")
    val priceType: String? = null,
    @SerializedName("value")
    val price: Double = 0.0
): Serializable {
    /**
     * Known priceType values; priceType is a plain String, so other values are kept as given.
     */
    companion object {
        const val ONLINE_TYPE = "ONLINE"
        const val OFFLINE_TYPE = "OFFLINE"
        const val EBAY_TYPE = "EBAY"
    }
}
