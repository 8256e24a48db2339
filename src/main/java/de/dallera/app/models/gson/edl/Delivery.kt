/*
 * Describes one delivery as read by Gson and turns the booked choice it holds into one German
 * display text, with the private neighbour helper building the neighbour case.
 */
package de.dallera.app.models.gson.edl

import de.dallera.app.models.gson.shipments.AddressV2
import de.dallera.app.util.format
import de.dallera.app.util.weekday

import java.io.Serializable
import java.util.Date

import com.google.gson.annotations.SerializedName

data class Delivery(
        @SerializedName("deliveryType")
        val type: DeliveryType,
        val status: DeliveryStatus? = null,
        val neighbourFirstname: String? = null,
        val neighbourLastName: String? = null,
        val neighbourAddress: AddressV2? = null,
        val shopID: String? = null,
        val storagePlace: String? = null,
        val deliveryDays: List<Date> = emptyList(),
        val chosenDay: Date? = null
) : Serializable {

    private fun neighbourDescription(withAddress: Boolean): String {
        val firstname: String = neighbourFirstname ?: ""
        val lastname: String = neighbourLastName ?: ""
        // Street and destination each get their own line only when withAddress is set and the
        // value exists.
        val street: String = if (withAddress) neighbourAddress?.fullStreet?.let { "\n$it" } ?: "" else ""
        val destination: String = if (withAddress) neighbourAddress?.destination?.let { "\n$it" } ?: "" else ""

        return "$firstname $lastname$street$destination"
    }

    /**
     * Fields are checked in a fixed order: shop, storage place, day, neighbour. The first non-null
     * one wins even if later ones are also set.
     */
    fun bookedDescription(withAddress: Boolean = false): String = when {
        shopID != null -> "PaketShop: $shopID"
        storagePlace != null -> "$storagePlace"
        chosenDay != null -> "${chosenDay.weekday()} der ${chosenDay.format("dd.MM.yyyy")}"
        // Only the last name selects this branch, so a missing first name with last name B gives "
        // B" with a leading space.
        neighbourLastName != null -> neighbourDescription(withAddress)
        else -> "keine Info vorhanden"
    }
}
