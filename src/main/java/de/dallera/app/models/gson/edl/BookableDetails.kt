/*
 * Wraps one shipment's delivery status, address and time estimates together with its list of
 * delivery services, and answers booking queries over that list. Each query scans the deliveries
 * in list order and stops at the first match, found either by service type or by the
 * BOOKED_NOT_CANCELABLE state. When nothing matches, callers get null, false, an empty list or a
 * fixed fallback text.
 */
package de.dallera.app.models.gson.edl

import de.dallera.app.models.ShopsItem
import java.io.Serializable
import java.util.Date

data class BookableDetails(
        val status: DeliveryStatus? = null,
        val shipmentID: String? = null,
        val userDescription: String? = null,
        val estimatedDay: String? = null,
        val estimatedTimeSlot: String? = null,
        val estimatedTimeStart: String? = null,
        val estimatedTimeEnd: String? = null,
        val deliveryAddress: DeliveryAddress? = null,
        val deliveries: List<Delivery> = emptyList(),
        var bookedShop: ShopsItem? = null) : Serializable {

    var postalCode: String? = null

    private fun bookedService(): Delivery? {
        deliveries.forEach {
            // === compares references, which for enum constants gives the same result as ==; if
            // several deliveries are booked, the first one in the list wins.
            if (it.status?.state === BookingState.BOOKED_NOT_CANCELABLE) {
                return it
            }
        }
        return null
    }

    private fun getServiceInfo(type: DeliveryType): Delivery? {
        deliveries.forEach { if (it.type == type) return it }
        return null
    }

    private fun isServiceBookable(type: DeliveryType): Boolean {
        // Returns false when no delivery has this type or when its status or state is null.
        return getServiceInfo(type)?.status?.state === BookingState.BOOKABLE
    }

    fun deliveryDates(): List<Date> {
        return getServiceInfo(DeliveryType.preferredDeliveryDate)?.deliveryDays ?: emptyList()
    }

    fun getBookedDescription(withDetails: Boolean = false): String {
        return bookedService()?.bookedDescription(withDetails) ?: "keine Info vorhanden"
    }

    fun getShopId(): String? {
        return bookedService()?.shopID
    }

    fun isDayService(): Boolean {
        return isServiceBookable(DeliveryType.preferredDeliveryDate)
    }

    fun isNeighbourService(): Boolean {
        return isServiceBookable(DeliveryType.preferredNeighbour)
    }

    fun isPlaceService(): Boolean {
        return isServiceBookable(DeliveryType.preferredStoragePlace)
    }

    fun isShopService(): Boolean {
        return isServiceBookable(DeliveryType.preferredParcelShop)
    }
}
