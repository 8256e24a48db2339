package de.dallera.app.models.gson.shipments

import de.dallera.app.models.Address
import de.dallera.app.models.TargetCountryItem
import de.dallera.app.models.parcel.ParcelClass
import de.dallera.app.models.parcel.ParcelLabel
import de.dallera.app.util.olderThan
import de.dallera.app.util.parse
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Model for a shipment of the shipments API.
 */
data class Shipment(
        var shipmentId: String? = null,
        var orderId: String? = null,
        var type: String? = null,
        var description: String? = null,
        var parcelClass: String? = null,
        var creationDate: String? = null,
        var lastModified: String? = null,
        var lastStatusId: Int = 0,
        var lastStatusMessage: String? = null,
        var lastStatusDate: String? = null,

        /* Shipment Detail */
        var receiver: AddressV2? = null,
        var sender: AddressV2? = null,
        var auctionNumber: String? = null,
        var deliveryForecast: DeliveryForecast? = null,
        var statusHistory: List<ShipmentStatus>? = null,
        var bookedRecipientService: BookedRecipientService? = null,

        val bookable: BookableServices? = null
) : Serializable {

    /** only internal handling, not part of equals/hashCode **/
    private var paypalNonce: String? = null
    /**
     * Declared in the body like paypalNonce, so it is left out of equals, hashCode, toString and
     * copy, and two shipments differing only here compare equal.
     */
    var shopId: Int? = null

    /**
     * Does the [shipmentId]-field has a value?
     */
    private fun hasShipmentId() = this.shipmentId?.trim { it <= ' ' }?.isNotEmpty() == true

    /**
     * Returns true, if the shipment receiver is in Germany (national).
     */
    private fun isNationalShipment(): Boolean {
        return this.receiver?.country?.equals(TargetCountryItem.germany.countryCode) == true
    }

    /**
     * Returns true, if the shipment receiver is in Austria.
     */
    private fun isSupportedInternationalShipment(): Boolean {
        if (this.receiver?.country == null) return false
        // Only Austria is accepted, and a missing receiver or country gives false.
        return this.receiver!!.country == TargetCountryItem.austria.countryCode // other shipment are not supported
    }

    /**
     * Creates a "incomplete" ParcelLabel, with no product-id, tour-id, etc.
     *
     * @return created Parcel Label
     */
    fun createIncompleteParcelLabel(): ParcelLabel {
        val parcel = ParcelLabel()
        parcel.parcelClass = ParcelClass()

        val receiverAddress = Address()
        // With no receiver, the label still gets an empty, non-null Address.
        if (this.receiver != null) {
            receiverAddress.lastName = this.receiver!!.lastName
            receiverAddress.firstName = this.receiver!!.firstName
            receiverAddress.street = this.receiver!!.street
            receiverAddress.streetNo = this.receiver!!.streetNo
            receiverAddress.addressExtension = this.receiver!!.addressExtension
            receiverAddress.postalCode = this.receiver!!.postalCode
            receiverAddress.city = this.receiver!!.city
            receiverAddress.country = this.receiver!!.country

            receiverAddress.phoneAreaCode = this.receiver!!.prePhone
            receiverAddress.phoneNumber = this.receiver!!.phone
            receiverAddress.email = this.receiver!!.email
        }

        parcel.jobNo = this.orderId
        parcel.receiverAddress = receiverAddress
        parcel.senderAddress = Address()
        parcel.auctionNumber = this.auctionNumber

        return parcel
    }

    /**
     * Get the state of this shipment, based on history.
     */
    val stateFromHistory: Int? get() {
        // Only the first history entry decides. The result is null when the history is null or
        // empty.
        return this.statusHistory?.firstOrNull()?.calculateState()
    }

    /**
     * @return true, if the first history date is older than the first date of the given history
     *         (or there is no history yet)
     */
    fun hasOlderHistoryThan(minutes: List<ShipmentStatus>?): Boolean {
        // No own history counts as older, so callers take the other list.
        val firstHistoryItem = statusHistory?.firstOrNull() ?: return true

        // This local shadows the statusHistory property and holds only the parsed first date.
        val statusHistory = firstHistoryItem.date?.let { it.parse("yyyy-MM-dd'T'HH:mm:ssZ") }
        val validityTime = minutes?.firstOrNull()?.date?.let { it.parse("yyyy-MM-dd'T'HH:mm:ssZ") }
        // If our first date is missing or unparseable the result is false, even though the other
        // list may be newer.
        return if(statusHistory != null) statusHistory.olderThan(validityTime) else false
    }

    /**
     * Helper function to check if a shipments ID is a valid shipment id.
     *
     * Valid shipment id does not start with "08*" and is not null or empty.
     *
     * @return true if a shipment id is valid according to the shipments api.
     */
    fun hasValidShipmentID () = hasShipmentId() && !shipmentId!!.startsWith("08")

    /**
     * @return is this shipment a mobile payment
     */
    fun isMobilePayment() = paypalNonce != null

    /**
     *  @return is this shipment older then 90 days
     */
    fun isOlderThen90Days() : Boolean {
        // This marker value is never reported as older, although it would parse to the year 2.
        if(this.creationDate != null && this.creationDate != SPECIAL_SERVER_DATE) {
            try {
                val creationDate = CREATION_DATE_FORMAT.parse(this.creationDate ?: "")
                val calendar = Calendar.getInstance()
                // The cutoff is now minus 90 calendar days in the device time zone.
                calendar.add(Calendar.DATE, -90)

                val earlyDate = calendar.time
                // Parsing gives midnight, and the cutoff keeps the current time of day, so a
                // shipment dated day X counts as older from day X+90 onward, at any hour after
                // midnight.
                creationDate?.let { return creationDate.before(earlyDate) }
            } catch(e: ParseException) {
                // an unparsable creation date is treated as not older than 90 days
            }
        }
        return false
    }

    /**
     * @return is this a "supported" shipment.
     */
    fun isSupportedShipment(): Boolean {
        return isNationalShipment() || isSupportedInternationalShipment()
    }

    companion object {
        /*
        * the pattern dd.MM.yyyy is the format of the creation date
        * */
        private const val SPECIAL_SERVER_DATE = "02.12.0002"
        private val CREATION_DATE_FORMAT = SimpleDateFormat("dd.MM.yyyy",  Locale.GERMANY)


        /**
         * Helper function to extract common parcel data to constructor.
         *
         * @param parcelLabel the parcel label to take data from
         * @return a small shipment instance to display in detail view.
         */
        fun shipmentFromParcelLabel(parcelLabel: ParcelLabel): Shipment {
            val shipment = Shipment()
            shipment.parcelClass = parcelLabel.parcelClass?.id
            // The !! throws if the label has no receiver or sender address.
            var receiverAddress = AddressV2.fromAddress(parcelLabel.receiverAddress!!)
            // The receiver falls back to Germany, and the sender is always Germany.
            receiverAddress.country = parcelLabel.targetCountry ?: TargetCountryItem.germany.countryCode
            shipment.receiver = receiverAddress
            var senderAddress = AddressV2.fromAddress(parcelLabel.senderAddress!!)
            senderAddress.country = TargetCountryItem.germany.countryCode
            shipment.sender = senderAddress
            shipment.orderId = parcelLabel.jobNo
            shipment.auctionNumber = parcelLabel.auctionNumber
            // Only negative ids become null, so 0 is kept.
            shipment.shopId = if(parcelLabel.shopId >= 0) parcelLabel.shopId else null
            // A non-null nonce makes isMobilePayment true. shipmentId stays null here, so
            // hasValidShipmentID is false.
            shipment.paypalNonce = parcelLabel.paypalNonce
            return shipment
        }
    }
}
