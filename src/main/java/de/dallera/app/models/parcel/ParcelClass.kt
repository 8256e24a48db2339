/*
 * Holds a parcel size class that Gson fills from JSON keys (formatType, description, minSize,
 * maxSize), plus a price, and passes it between Android components as a Parcelable. The Parcel
 * constructor reads the fields in the same order that writeToParcel writes them: two strings, two
 * ints, then a double. getDescription and formattedPrice turn the size limits and the price into
 * German display text.
 */
package de.dallera.app.models.parcel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.text.NumberFormat
import java.util.Locale

data class ParcelClass(
        @SerializedName(value = "formatType") var id: String? = null,
        @SerializedName(value = "description") var name: String? = null,
        @SerializedName(value = "minSize") var minimumSize: Int = 0,
        @SerializedName(value = "maxSize") var maximumSize: Int = 0,
        var price: Double = 0.0
) : Parcelable, Cloneable {
    /**
     * The read order must match writeToParcel; reordering only one side would make fields read the
     * wrong values.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readDouble()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeInt(minimumSize)
        parcel.writeInt(maximumSize)
        parcel.writeDouble(price)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A minimum of zero or below means the class has no lower size limit.
     */
    fun hasMinimumSize() = minimumSize > 0

    companion object CREATOR : Parcelable.Creator<ParcelClass> {
        const val SMALL_PACKAGE_ID = "HP"

        override fun createFromParcel(parcel: Parcel): ParcelClass {
            return ParcelClass(parcel)
        }

        override fun newArray(size: Int): Array<ParcelClass?> {
            return arrayOfNulls(size)
        }
    }

    public override fun clone(): ParcelClass {
        // All fields are Strings or primitives, so reassigning a field on the copy leaves the
        // original unchanged.
        return super.clone() as ParcelClass
    }

    /**
     * Min 0 and max 35 give "bis 35 cm"; min 10 and max 35 give "von 10 cm bis 35 cm".
     */
    fun getDescription() =
            "${if (hasMinimumSize()) "von $minimumSize cm " else ""}" +
                    "bis $maximumSize cm"

    val formattedPrice: String
        get() =
            if (price == 0.0) {
                "--- €"
            } else {
                // A price of 4.5 is formatted as "4,50 €".
                val format = NumberFormat.getCurrencyInstance(Locale.GERMANY)
                format.format(price)
            }
}
