/*
 * Holds the BookableState of four delivery options as read by Gson, and reports whether any option
 * is booked, which one, and whether any can still be booked. The nested Rest form carries the same
 * options as nullable strings.
 */
package de.dallera.app.models.gson.edl

import java.io.Serializable

import com.google.gson.annotations.SerializedName
import de.dallera.app.models.gson.edl.BookableState.BOOKABLE
import de.dallera.app.models.gson.edl.BookableState.BOOKED_NOT_CANCELABLE

data class BookableStatus(
        @SerializedName("preferredParcelShop")
        val parcelShop: BookableState,
        @SerializedName("preferredNeighbour")
        val neighbour: BookableState,
        @SerializedName("preferredStoragePlace")
        val storagePlace: BookableState,
        @SerializedName("preferredDeliveryDate")
        val deliveryDate: BookableState
) : Serializable {

    /**
     * True when any option is BOOKED_NOT_CANCELABLE, exactly when getBookedInfo returns something
     * other than UNKNOWN.
     */
    fun isBooked() = parcelShop == BOOKED_NOT_CANCELABLE ||
            neighbour == BOOKED_NOT_CANCELABLE ||
            storagePlace == BOOKED_NOT_CANCELABLE ||
            deliveryDate == BOOKED_NOT_CANCELABLE

    fun getBookedInfo(): BookedInfo =
            when {
                // The branch order sets priority when several options are booked: with both
                // deliveryDate and parcelShop booked, the result is DAY.
                deliveryDate == BOOKED_NOT_CANCELABLE -> BookedInfo.DAY
                parcelShop == BOOKED_NOT_CANCELABLE -> BookedInfo.SHOP
                neighbour == BOOKED_NOT_CANCELABLE -> BookedInfo.NEIGHBOUR
                storagePlace == BOOKED_NOT_CANCELABLE -> BookedInfo.PLACE
                else -> BookedInfo.UNKNOWN
            }

    val hasBookables
        get() = parcelShop == BOOKABLE ||
                neighbour == BOOKABLE ||
                storagePlace == BOOKABLE ||
                deliveryDate == BOOKABLE

    data class Rest(
            val preferredParcelShop: String? = null,
            val preferredNeighbour: String? = null,
            val preferredStoragePlace: String? = null,
            val preferredDeliveryDate: String? = null
    ) {
        /**
         * Each null field is replaced by an empty string before lookup, so byValue always gets a
         * non-null argument.
         */
        fun toBookableStatus() = BookableStatus(
                BookableState.byValue(preferredParcelShop ?: ""),
                BookableState.byValue(preferredNeighbour ?: ""),
                BookableState.byValue(preferredStoragePlace ?: ""),
                BookableState.byValue(preferredDeliveryDate ?: "")
        )
    }
}
