/*
 * Stores a parcel's width, length and height as whole numbers so they can be passed between
 * Android components. The Parcel constructor reads three ints in the same order that writeToParcel
 * writes them.
 */
package de.dallera.app.models.parcel

import android.os.Parcel
import android.os.Parcelable

data class ParcelDimension(
        var width: Int = 0,
        var length: Int = 0,
        var height: Int = 0
) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(width)
        parcel.writeInt(length)
        parcel.writeInt(height)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ParcelDimension> {
        /**
         * Shared instance with all sides at zero; data-class equality lets callers compare a
         * dimension to it by value.
         */
        val unvalid = ParcelDimension(0,0,0)

        override fun createFromParcel(parcel: Parcel): ParcelDimension {
            return ParcelDimension(parcel)
        }

        override fun newArray(size: Int): Array<ParcelDimension?> {
            return arrayOfNulls(size)
        }
    }
}
