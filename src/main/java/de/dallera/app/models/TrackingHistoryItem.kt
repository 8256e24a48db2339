/*
 * Holds one tracking status entry from a Gson response. The keys "shipmentID", "statusImageID" and
 * "statusID" are renamed; all other fields map by property name. A date and time can be derived
 * from the separate date and time strings. equals, hashCode and toString each cover all nine
 * fields, including the two private ones.
 */
package de.dallera.app.models

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import com.google.gson.annotations.SerializedName

data class TrackingHistoryItem(
        @SerializedName("shipmentID")
        var trackingId: String? = null,
        @SerializedName("statusImageID")
        private var state: Int = 0,
        @SerializedName("statusID")
        var statusId: String? = null,
        var zipCode: String? = null,
        var city: String? = null,
        private var countryCode: String? = null,
        var statusDate: String? = null,
        var statusTime: String? = null,
        var statusDescription: String? = null) {

    /**
     * Worked out again on every access: statusDate (dd.MM.yyyy) and statusTime (HH:mm:ss) are
     * joined with a single space and parsed as one German-locale timestamp.
     */
    val date: Date?
        get() {
            val format = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY)
            var date: Date?
            try {
                date = format.parse("$statusDate $statusTime")
            } catch (e: ParseException) {
                date = null
            }

            return date
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other is TrackingHistoryItem) {
            val that = other as TrackingHistoryItem?
            return (this.trackingId == that!!.trackingId
                    && this.state == that.state
                    && this.statusId == that.statusId && this.zipCode == that.zipCode
                    && this.city == that.city && this.countryCode == that.countryCode
                    && this.statusDate == that.statusDate && this.statusTime == that.statusTime
                    && this.statusDescription == that.statusDescription)
        }

        return false
    }

    override fun hashCode(): Int {
        // The hash combines the fields with multiplier 31 in the same order equals compares them,
        // so equal items always hash equally. Null fields add 0.
        var result = if (trackingId != null) trackingId!!.hashCode() else 0
        result = 31 * result + state
        result = 31 * result + if (statusId != null) statusId!!.hashCode() else 0
        result = 31 * result + if (zipCode != null) zipCode!!.hashCode() else 0
        result = 31 * result + if (city != null) city!!.hashCode() else 0
        result = 31 * result + if (countryCode != null) countryCode!!.hashCode() else 0
        result = 31 * result + if (statusDate != null) statusDate!!.hashCode() else 0
        result = 31 * result + if (statusTime != null) statusTime!!.hashCode() else 0
        result = 31 * result + if (statusDescription != null) statusDescription!!.hashCode() else 0
        return result
    }

    override fun toString(): String {
        // Written out by hand so that the two private fields appear in the text as well.
        return "TrackingHistoryItem(trackingId=$trackingId, state=$state, statusId=$statusId, zipCode=$zipCode, city=$city, countryCode=$countryCode, statusDate=$statusDate, statusTime=$statusTime, statusDescription=$statusDescription)"
    }


}
