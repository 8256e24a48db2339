/*
 * Holds the pricing for one parcel class as Gson builds it from JSON, with a list of shipment
 * types that each carry prices and a max weight. The public getters map each offer (parcel shop
 * offline or online, pickup, shop-to-shop) to a service type string and a price kind, and the
 * private helpers search the shipment types for them. Prices come back as German-formatted strings
 * with two decimals, and any missing entry yields null.
 */
package de.dallera.app.models.parcel

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Arrays
import java.util.Locale

data class ParcelPricing(@SerializedName("parcelClass") private var parcelClassName: String? = null,
                         @SerializedName("shipmentTypes") private val pricingServiceTypes: Array<ParcelShipmentType>? = null) : Serializable {

    fun getParcelClass(): String? {
        // SMALL_PACKAGE is reported as HP

        if (parcelClassName == "SMALL_PACKAGE") {
            // The field itself is rewritten on first call, so equals and hashCode afterwards see
            // HP instead of SMALL_PACKAGE.
            parcelClassName = "HP"
        }

        return parcelClassName
    }

    /**
     * Every info text getter returns null regardless of the data.
     */
    fun getInfoTextPsOffline(): String? = null
    fun getInfoTextPsOnline(): String? = null

    fun getInfoTextPickUp(): String? = null

    fun getPricePsOffline(): String? = getPriceForShipmentType("PAKETSHOP", "OFFLINE")
    fun getPricePsOnline(): String? = getPriceForShipmentType("PAKETSHOP", "ONLINE")

    fun getPricePickUp(): String? = getPriceForShipmentType("PICKUP", "ONLINE")

    fun getPriceS2S(): String? = getPriceForShipmentType("SHOP2SHOP", "ONLINE")

    // region Max weight

    fun getMaxWeightPsOffline(): String? = getMaxWeightForShipmentType("PAKETSHOP")
    /**
     * Offline and online parcel shop both read the PAKETSHOP entry, so they always return the same
     * weight.
     */
    fun getMaxWeightPsOnline(): String? = getMaxWeightForShipmentType("PAKETSHOP")

    fun getMaxWeightPickUp(): String? = getMaxWeightForShipmentType("PICKUP")

    fun getMaxWeightS2S(): String? = getMaxWeightForShipmentType("SHOP2SHOP")

    // endregion

    // region Private helpers

    private fun getMaxWeightForShipmentType(shipmentType: String): String? {
        // Only the first shipment type with this service type is used, unlike the price lookup
        // which searches all of them.
        return pricingServiceTypes
                ?.find { it.serviceType == shipmentType }
                ?.maxWeight
    }

    private fun getPriceForShipmentType(shipmentType: String, priceKind: String): String? {
        // all shipment types of the given kind are searched, not only the first one
        val priceType = pricingServiceTypes
                ?.filter { it.serviceType == shipmentType }
                ?.flatMap { it.prices?.asList() ?: emptyList() }
                ?.find { it.priceType == priceKind }

        // The German locale uses a comma as decimal separator, so a price of 4.5 becomes "4,50".
        return if (priceType != null) String.format(Locale("de", "DE"), "%.2f", priceType.price) else null
    }

    // endregion

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ParcelPricing

        if (parcelClassName != other.parcelClassName) return false
        // Arrays.equals compares element by element, since a data class would otherwise compare
        // arrays by reference.
        if (!Arrays.equals(pricingServiceTypes, other.pricingServiceTypes)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = parcelClassName?.hashCode() ?: 0
        // contentHashCode matches the element-wise equals above, so equal objects give equal
        // hashes.
        result = 31 * result + (pricingServiceTypes?.contentHashCode() ?: 0)
        return result
    }
}
