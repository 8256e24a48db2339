/*
 * Describes one shop location, filled from JSON under the Gson serialized names and passed between
 * components as a Parcelable or a Serializable. The Parcel constructor and writeToParcel must keep
 * one field order, and CREATOR rebuilds instances through that constructor.
 */
package de.dallera.app.models

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Arrays

class ShopsItem : Parcelable, Serializable {
    @SerializedName("id")
    public val shopId: Int

    @SerializedName("lat")
    val latitude: Double

    @SerializedName("lon")
    val longitude: Double

    var distance: Double = 0.toDouble()

    val name: String

    val street: String?

    @SerializedName("zip")
    var zipCode: String? = null
        internal set

    var city: String? = null
        internal set

    val phone: String?

    @SerializedName("hasBaggage")
    val isAcceptsSuitcases: Boolean

    private val hasIdent: Boolean

    @SerializedName("onHoliday")
    val isOnHoliday: Boolean

    @SerializedName("hasPackaging")
    val isHasBoxes: Boolean

    val directionKey: Int

    var holidays: Array<HolidayItem>? = null
        private set

    private var businessHours: Array<HourItem>? = null

    fun getBusinessHours(): List<HourItem>? {
        // Returns a new list on each call, so changes to it do not reach the stored array, while
        // the HourItem objects themselves are shared.
        return if (businessHours != null) ArrayList(Arrays.asList(*businessHours!!)) else null
    }

    fun hasPhone(): Boolean {
        // Returns false for null and for the three listed literals, and true for any other value.
        return phone != null && phone != "nullnull" && phone != "00" && phone != "0890"
    }

    /**
     * True only when the name matches this literal exactly, case included.
     */
    val isParcelLock : Boolean
    get() = name == "ParcelLock Station"

    fun formattedAddress(): String {
        // A null street, zip code or city appears in the result as the text null.
        return name + "\n" + street + "\n" + zipCode + " " + city
    }

    val geoPoint: LatLng
        get() = LatLng(latitude, longitude)

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side alone
     * shifts every later value. Holidays and business hours are not in the parcel and stay null
     * here, and a missing name becomes an empty string.
     */
    private constructor(parcel: Parcel) {
        shopId = parcel.readInt()
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
        distance = parcel.readDouble()
        name = parcel.readString() ?: ""
        street = parcel.readString()
        zipCode = parcel.readString()
        city = parcel.readString()
        phone = parcel.readString()
        // Each boolean is sent as one byte: 1 for true, 0 for false.
        isAcceptsSuitcases = parcel.readByte().toInt() != 0
        hasIdent = parcel.readByte().toInt() != 0
        isOnHoliday = parcel.readByte().toInt() != 0
        isHasBoxes = parcel.readByte().toInt() != 0
        directionKey = parcel.readInt()
    }

    /**
     * Only shopId counts, so two items with the same id are equal even when their distance or
     * hours differ.
     */
    override fun equals(obj: Any?): Boolean {
        return if (obj is ShopsItem) {
            shopId == obj.shopId
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return shopId
    }

    fun setBusinessHours(value: List<HourItem>?) {
        // A null list clears the stored hours.
        this.businessHours = value?.toTypedArray<HourItem>()
    }

    fun setBusinessHours(businessHours: Array<HourItem>?) {
        // Keeps the given array itself rather than a copy.
        this.businessHours = businessHours
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(shopId)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeDouble(distance)
        dest.writeString(name)
        dest.writeString(street)
        dest.writeString(zipCode)
        dest.writeString(city)
        dest.writeString(phone)
        dest.writeByte((if (isAcceptsSuitcases) 1 else 0).toByte())
        dest.writeByte((if (hasIdent) 1 else 0).toByte())
        dest.writeByte((if (isOnHoliday) 1 else 0).toByte())
        dest.writeByte((if (isHasBoxes) 1 else 0).toByte())
        dest.writeInt(directionKey)
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<ShopsItem> =
            object : Parcelable.Creator<ShopsItem> {
                override fun createFromParcel(parcel: Parcel): ShopsItem {
                    return ShopsItem(parcel)
                }

                override fun newArray(size: Int): Array<ShopsItem?> {
                    return arrayOfNulls(size)
                }
            }

        private const val serialVersionUID = 2L
    }
}
