/*
 * Converts a parsed booking-detail response into the app's domain models (BookableDetails,
 * Delivery, DeliveryStatus, AddressV2). The outer class holds a status, an array of shipments and
 * an address; each nested class converts itself, so parseToBookableDetails calls
 * ShipmentInfoRest.deliveriesAsList, which calls DeliveryRest.toDelivery, which in turn calls the
 * address and status converters. Date strings are parsed with the "yyyy-MM-dd" pattern, and values
 * that fail to parse become null or are dropped. Every class that holds an array overrides equals
 * and hashCode, because a data class would otherwise compare arrays by reference.
 */
package de.dallera.app.models.gson.edl

import de.dallera.app.models.gson.shipments.AddressV2
import de.dallera.app.util.parse
import java.util.ArrayList
import java.util.Arrays
import java.util.Date

/**
 * All three fields are nullable, so the conversion below must cope with a missing status, missing
 * shipments or a missing address.
 */
data class BookableDetailRest(
        val status: BookableStatusRest?,
        val shipments: Array<ShipmentInfoRest>?,
        val deliveryAddress: DeliveryAddress?
){

    /**
     * Only shipmentID and deliveries are non-null; the other fields may be absent and pass through
     * as null.
     */
    data class ShipmentInfoRest(
            val shipmentID: String,
            val userDescription: String?,
            val estimatedDay: String?,
            val estimatedTimeSlot: String?,
            val estimatedTimeStart: String?,
            val estimatedTimeEnd: String?,
            val deliveryAddress: AddressRest?,
            val deliveries: Array<DeliveryRest>
    ) {
        /**
         * Converts each delivery in array order, so the list has the same order and length as the
         * array; an empty array gives an empty list.
         */
        fun deliveriesAsList() : List<Delivery> {
            val list: MutableList<Delivery> = mutableListOf()
            for (delivery in deliveries) {
                list.add(delivery.toDelivery())
            }
            return list
        }

        // compares the deliveries array by content
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as ShipmentInfoRest

            if (shipmentID != other.shipmentID) return false
            if (userDescription != other.userDescription) return false
            if (estimatedDay != other.estimatedDay) return false
            if (estimatedTimeSlot != other.estimatedTimeSlot) return false
            if (estimatedTimeStart != other.estimatedTimeStart) return false
            if (estimatedTimeEnd != other.estimatedTimeEnd) return false
            if (deliveryAddress != other.deliveryAddress) return false
            // Arrays.equals compares the arrays element by element with DeliveryRest.equals, so
            // nested date arrays are also compared by content.
            if (!Arrays.equals(deliveries, other.deliveries)) return false

            return true
        }

        override fun hashCode(): Int {
            // Uses the same fields as equals, combined with the usual 31 multiplier, so two equal
            // objects always get the same hash.
            var result = shipmentID.hashCode()
            result = 31 * result + (userDescription?.hashCode() ?: 0)
            result = 31 * result + (estimatedDay?.hashCode() ?: 0)
            result = 31 * result + (estimatedTimeSlot?.hashCode() ?: 0)
            result = 31 * result + (estimatedTimeStart?.hashCode() ?: 0)
            result = 31 * result + (estimatedTimeEnd?.hashCode() ?: 0)
            result = 31 * result + (deliveryAddress?.hashCode() ?: 0)
            // deliveries is non-null here, so it needs no null check, unlike the nullable array in
            // DeliveryRest.
            result = 31 * result + Arrays.hashCode(deliveries)
            return result
        }
    }

    data class DeliveryRest(
            val deliveryType: String,
            val status: BookableStatusRest,
            val firstName: String?,
            val lastName: String?,
            val address: AddressRest?,
            val parcelShopID: String?,
            val text: String?,
            val possibleDeliveryDates: Array<String>?,
            val deliveryDate: String?
    ) {
        /**
         * A null array gives an empty list, and any string that parse turns into null is skipped,
         * so three strings with one unparseable give two dates.
         */
        private fun possibleDatesAsList(): List<Date> {
            val list = mutableListOf<Date>()
            possibleDeliveryDates?.forEach{
                val date = it.parse("yyyy-MM-dd")
                if (date != null)
                    list.add(date)
            }
            return list
        }

        /**
         * storagePlace is taken from text. chosenDay stays null when deliveryDate is null or
         * does not parse.
         */
        fun toDelivery() : Delivery {
            // Nested values are converted through toAddressV2 and toDeliveryStatus; a null address
            // stays null.
            return Delivery(
                    type = DeliveryType.byValue(deliveryType),
                    status = status.toDeliveryStatus(),
                    neighbourFirstname = firstName,
                    neighbourLastName = lastName,
                    neighbourAddress = address?.toAddressV2(),
                    shopID = parcelShopID,
                    storagePlace = text,
                    deliveryDays = possibleDatesAsList(),
                    chosenDay = deliveryDate?.parse("yyyy-MM-dd")
            )
        }

        // compares the possible delivery dates array by content
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as DeliveryRest

            if (deliveryType != other.deliveryType) return false
            if (status != other.status) return false
            if (firstName != other.firstName) return false
            if (lastName != other.lastName) return false
            if (address != other.address) return false
            if (parcelShopID != other.parcelShopID) return false
            if (text != other.text) return false
            if (!Arrays.equals(possibleDeliveryDates, other.possibleDeliveryDates)) return false
            if (deliveryDate != other.deliveryDate) return false

            return true
        }

        override fun hashCode(): Int {
            var result = deliveryType.hashCode()
            result = 31 * result + status.hashCode()
            result = 31 * result + (firstName?.hashCode() ?: 0)
            result = 31 * result + (lastName?.hashCode() ?: 0)
            result = 31 * result + (address?.hashCode() ?: 0)
            result = 31 * result + (parcelShopID?.hashCode() ?: 0)
            result = 31 * result + (text?.hashCode() ?: 0)
            // possibleDeliveryDates may be null, and it then contributes 0, the same as the other
            // nullable fields.
            result = 31 * result + (possibleDeliveryDates?.let { Arrays.hashCode(it) } ?: 0)
            result = 31 * result + (deliveryDate?.hashCode() ?: 0)
            return result
        }
    }

    data class AddressRest(
            val street: String?,
            val houseNumber: String?,
            val zipCode: String?,
            val addressAddition: String?,
            val town: String?,
            val countryCode: String?
    ){
        /**
         * Copies each field into a new AddressV2 under that class's own field names; null fields
         * are copied as null.
         */
        fun toAddressV2(): AddressV2 {
            val address = AddressV2()
            address.street = street
            address.streetNo = houseNumber
            address.postalCode = zipCode
            address.addressExtension = addressAddition
            address.city = town
            address.country = countryCode
            return address
        }
    }

    data class BookableStatusRest(val state: String?,
                                  val statusCode: String?,
                                  val statusDescription: String?,
                                  val bookingTimestamp: String? = null) {

        /**
         * A null state or statusCode is replaced with "UNKNOWN" before the lookup, so byValue
         * never receives null; both values are looked up in BookingState.
         */
        fun toDeliveryStatus(): DeliveryStatus {
            return DeliveryStatus(
                /* state = */ BookingState.byValue(state ?:  "UNKNOWN"),
                /* code = */ BookingState.byValue(statusCode?: "UNKNOWN"),
                /* description = */ statusDescription,
                /* bookingTimestamp = */ bookingTimestamp
            )
        }
    }

    /**
     * Reads only the first shipment. When shipments is null or empty, every shipment field is null
     * and deliveries is an empty list. deliveryAddress is passed through without conversion.
     */
    fun parseToBookableDetails() = BookableDetails(
        status = status?.toDeliveryStatus(),
        shipmentID = shipments?.firstOrNull()?.shipmentID,
        userDescription = shipments?.firstOrNull()?.userDescription,
        estimatedDay = shipments?.firstOrNull()?.estimatedDay,
        estimatedTimeSlot = shipments?.firstOrNull()?.estimatedTimeSlot,
        estimatedTimeStart = shipments?.firstOrNull()?.estimatedTimeStart,
        estimatedTimeEnd = shipments?.firstOrNull()?.estimatedTimeEnd,
        deliveryAddress = deliveryAddress,
        deliveries = shipments?.firstOrNull()?.deliveriesAsList() ?: ArrayList()
    )

    // compares the shipments array by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BookableDetailRest

        if (status != other.status) return false
        // When both arrays are null, Arrays.equals counts them as equal; when only one is null, it
        // does not.
        if (!Arrays.equals(shipments, other.shipments)) return false
        if (deliveryAddress != other.deliveryAddress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = status?.hashCode() ?: 0
        // Arrays.hashCode returns 0 for a null array, so a missing shipments array hashes like the
        // other null fields.
        result = 31 * result + Arrays.hashCode(shipments)
        result = 31 * result + (deliveryAddress?.hashCode() ?: 0)
        return result
    }
}
