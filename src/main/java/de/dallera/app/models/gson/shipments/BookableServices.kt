/*
 * Holds flags for which delivery services are bookable, read by Gson from upper-case JSON keys;
 * each flag defaults to false.
 */
package de.dallera.app.models.gson.shipments

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BookableServices(
        @SerializedName("STATED_DAY_SERVICE")
        val isDayService: Boolean = false,
        @SerializedName("PARCEL_SHOP_DELIVERY_SERVICE")
        val isShopService: Boolean = false,
        @SerializedName("NEIGHBOUR_DELIVERY_SERVICE")
        val isNeighbourService: Boolean = false,
        @SerializedName("PREFERRED_DROP_OFF_SERVICE")
        val isPlaceService: Boolean = false) : Serializable
