package de.dallera.app.models.parcel

import java.io.Serializable

import com.google.gson.annotations.SerializedName

data class ParcelShipmentType(
    @SerializedName("type")
    val serviceType: String? = null,
    @SerializedName("prices")
    val prices: Array<ParcelShipmentPrice>? = null,
    @SerializedName("maxWeight")
    val maxWeight: String? = null
): Serializable {

    // Prices are compared by content, not by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ParcelShipmentType

        if (serviceType != other.serviceType) return false
        // Arrays.equals treats two null arrays as equal, but null against a non-null array as
        // unequal.
        if (!java.util.Arrays.equals(prices, other.prices)) return false
        return maxWeight == other.maxWeight
    }

    override fun hashCode(): Int {
        var result = serviceType?.hashCode() ?: 0
        // Uses contentHashCode so that arrays equal by content give equal hashes, keeping hashCode
        // consistent with equals.
        result = 31 * result + (prices?.contentHashCode() ?: 0)
        result = 31 * result + (maxWeight?.hashCode() ?: 0)
        return result
    }

    companion object {
        const val PICKUP_TYPE = "PICKUP"
        const val PAKETSHOP_TYPE = "PAKETSHOP"
        const val SHOP2SHOP_TYPE = "SHOP2SHOP"
    }
}
