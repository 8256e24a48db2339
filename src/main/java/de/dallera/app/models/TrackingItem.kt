/*
 * Shipment tracking record, filled from JSON by Gson and stored through Java serialization. After
 * deserialization, afterGson must run so that createdAt and lastModified get values from the
 * status date and time strings. newState and oldState together mark unseen status changes until
 * markUpdateAsRead syncs them, and copy makes an independent item through a Gson round trip.
 */
package de.dallera.app.models

import de.dallera.app.models.gson.GsonUtil
import de.dallera.app.models.gson.shipments.BookableServices
import de.dallera.app.models.gson.shipments.BookedRecipientService
import de.dallera.app.models.gson.shipments.Shipment
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

data class TrackingItem(
    //Tracking number
    @SerializedName("shipmentID")
    var trackingId: String? = null,

    @SerializedName("statusImageID")
    var newState: Int = 0,

    //Date
    var statusDate: String? = null,

    //Time
    var statusTime: String? = null,

    var statusDescription: String? = null,

    var bookedRecipientService: BookedRecipientService? = null,

    var bookableServices: BookableServices? = null,

    var jobId: String? = null,

    var name: String? = null,

    var oldState: Int = 0,

    var shipmentDirection: ShipmentDirection = ShipmentDirection.UNKNOWN,

    var createdAt: Date? = null,

    var lastModified: Date? = null,

    @Transient
    var isUpdating: Boolean = false,

    var expectedDeliveryItem: ExpectedDeliveryItem? = null,

    var shipment: Shipment? = null,

    var hasPushSubscription: Boolean = false

) : Serializable {
    /**
     * Formats are shared by every instance, so all parsing and formatting runs through these two
     * objects.
     */
    companion object {
        private const val serialVersionUID = 1L
        /**
         * Compared against createdAt formatted with CREATION_DATE_FORMAT, so only the day part has
         * to match.
         */
        private const val SPECIAL_SERVER_DATE = "02.12.0002"
        private val CREATION_DATE_FORMAT: SimpleDateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
        /**
         * Hours, minutes and seconds are separated by dots, so statusTime must use dots rather
         * than colons to parse.
         */
        private val DATE_FORMAT: SimpleDateFormat = SimpleDateFormat("dd.MM.yyyy HH.mm.ss", Locale.GERMANY)
    }

    /**
     * Runs after deserialization; it leaves an existing createdAt alone and derives one only when
     * both status strings are present.
     */
    fun afterGson() {
        if (this.createdAt==null && this.statusDate!=null && this.statusTime!=null) {
            try {
                // Joins the two strings with a space to match DATE_FORMAT's single pattern.
                this.createdAt = DATE_FORMAT.parse(this.statusDate + " " + this.statusTime)
                // lastModified is set only when empty, so a stored modification time survives.
                if (lastModified==null)
                    this.lastModified=this.createdAt
            } catch (e: ParseException) {
                //NOP
            }
        }
        if (this.createdAt==null)
            // Missing or unparsable status strings fall back to the current time, so createdAt is
            // non-null after this call, while lastModified may stay null.
            this.createdAt=Date()
    }

    // deep copy through a Gson round trip
    fun copy(): TrackingItem = GsonUtil.createGson().fromJson(GsonUtil.createGson().toJson(this), TrackingItem::class.java)

    /**
     * Compares every property, including the transient isUpdating flag, so two items differing
     * only in that flag are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is TrackingItem)
            return false
        val that = other as TrackingItem?
        return this.trackingId == that!!.trackingId && this.newState == that.newState &&
                this.statusDate == that.statusDate &&
                this.statusTime == that.statusTime &&
                this.statusDescription == that.statusDescription &&
                this.bookedRecipientService == that.bookedRecipientService &&
                this.bookableServices == that.bookableServices &&
                this.jobId == that.jobId &&
                this.name == that.name &&
                this.oldState == that.oldState && this.shipmentDirection == that.shipmentDirection &&
                this.createdAt == that.createdAt &&
                this.lastModified == that.lastModified &&
                this.isUpdating == that.isUpdating &&
                this.expectedDeliveryItem == that.expectedDeliveryItem &&
                this.shipment == that.shipment &&
                this.hasPushSubscription == that.hasPushSubscription

    }

    /**
     * Hashes the same properties that equals compares, folding each in with a multiplier of 31;
     * null references add 0 and booleans add 1 or 0, keeping equal items at equal hashes.
     */
    override fun hashCode(): Int {
        var result = this.trackingId?.hashCode() ?: 0
        result = 31 * result + this.newState
        result = 31 * result + (this.statusDate?.hashCode() ?: 0)
        result = 31 * result + (this.statusTime?.hashCode() ?: 0)
        result = 31 * result + (this.statusDescription?.hashCode() ?: 0)
        result = 31 * result + (this.bookedRecipientService?.hashCode() ?: 0)
        result = 31 * result + (this.bookableServices?.hashCode() ?: 0)
        result = 31 * result + (this.jobId?.hashCode() ?: 0)
        result = 31 * result + (this.name?.hashCode() ?: 0)
        result = 31 * result + this.oldState
        result = 31 * result + this.shipmentDirection.hashCode()
        result = 31 * result + (this.createdAt?.hashCode() ?: 0)
        result = 31 * result + (this.lastModified?.hashCode() ?: 0)
        result = 31 * result + (if (this.isUpdating) 1 else 0)
        result = 31 * result + (this.expectedDeliveryItem?.hashCode() ?: 0)
        result = 31 * result + (this.shipment?.hashCode() ?: 0)
        result = 31 * result + (if (this.hasPushSubscription) 1 else 0)
        return result
    }

    /**
     * Null bookableServices makes every check false; any single true flag is enough.
     */
    fun isBookable(): Boolean {
        return this.bookableServices?.isDayService == true
                || this.bookableServices?.isNeighbourService == true
                || this.bookableServices?.isPlaceService == true
                || this.bookableServices?.isShopService == true
    }

    val isDelivered: Boolean
        get() = this.newState == 5 //FIXME use Enum

    /**
     * The cutoff is exactly 90 days before the current moment, including time of day, not
     * midnight.
     */
    val isOlderThen90Days: Boolean
        get() {
            val date = this.createdAt
            // the server's special placeholder date is not a real creation date
            if (date == null || CREATION_DATE_FORMAT.format(date) == TrackingItem.SPECIAL_SERVER_DATE) {
                return false
            }
            val cal = Calendar.getInstance()
            cal.add(Calendar.DATE, -90)
            return date.before(cal.time)
        }

    /**
     * A placeholder carries its jobId in trackingId, so both must be non-null and equal.
     */
    val isPlaceholder: Boolean
        get() = this.trackingId != null && jobId != null && this.trackingId == jobId

    /**
     * Counts placeholders as resolved, unlike hasJobId.
     */
    val isResolved: Boolean
        get() = jobId != null

    val isUnknown: Boolean
        get() = this.newState == 0 //@Fixme use Enum

    /**
     * Stays true from a status change until markUpdateAsRead copies newState into oldState.
     */
    val isUpdated: Boolean
        get() = this.oldState!=this.newState

    fun markUpdateAsRead () {
        this.oldState=this.newState
    }

    fun hasJobId(): Boolean{
        // Excludes placeholders, whose jobId only repeats the tracking number.
        return null != this.jobId && !isPlaceholder
    }

    fun hasName(unnamed: String): Boolean{
        // The caller's label for unnamed items counts as no name, as do null and empty names.
        return null!= name && this.name!!.isNotEmpty() && this.name != unnamed
    }

}
