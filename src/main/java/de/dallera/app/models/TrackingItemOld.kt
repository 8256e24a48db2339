/*
 * Gson fills the private fields from the older JSON keys, such as shipmentID, recipientZip and
 * lastStatusDate, and convertToNew copies a subset into a fresh TrackingItem. Zip code, city,
 * country code, label date and status image name are parsed but never copied over.
 */
package de.dallera.app.models

import java.util.Date

import com.google.gson.annotations.SerializedName

// old tracking item format, mapped to TrackingItem by convertToNew
data class TrackingItemOld(@SerializedName("shipmentID") private val trackingId: String = "",
                           private val jobId: String? = null,
                           private val oldState: Int = 0,
                           private val newState: Int = 0,
                           private val name: String? = null,
							   @SerializedName("recipientZip") private val zipCode: String? = null,
							   @SerializedName("recipientCity") private val city: String? = null,
							   @SerializedName("recipientCountryIsoA3Code") private val countryCode: String? = null,
                           private val labelDate: String? = null,
                           @SerializedName("lastStatusDate") private val lastStatusDate: String? = null,
                           private val lastStatus: String? = null,
                           private val createdAt: Date? = null,
                           private val lastStatusImgName: String? = null) {
    /**
     * Inside apply the receiver is the new TrackingItem, whose properties share these names, so
     * the this@TrackingItemOld qualifier is needed to read the old values. Without it, each
     * property would be assigned from itself.
     */
    fun convertToNew() = TrackingItem().apply {
        trackingId = this@TrackingItemOld.trackingId
        jobId = this@TrackingItemOld.jobId
        oldState = this@TrackingItemOld.oldState
        newState = this@TrackingItemOld.newState
        name = this@TrackingItemOld.name
        createdAt = this@TrackingItemOld.createdAt
        // The last status date and text become statusDate and statusDescription.
        statusDate = this@TrackingItemOld.lastStatusDate
        statusDescription = this@TrackingItemOld.lastStatus
    }
}
