/*
 * Holds a textual address with its coordinates, turns them into a Maps LatLng, and shows only the
 * text in toString.
 */
package de.dallera.app.models

import com.google.android.gms.maps.model.LatLng

data class AddressItem(var address: String = "",
                       var latitude: Double = 0.0,
                       var longitude: Double = 0.0) {

    /**
     * Double.compareTo treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches the
     * bit patterns that hashCode folds into 32 bits.
     */
    override fun equals(other: Any?): Boolean {
        return this === other ||
                other is AddressItem && address == other.address &&
                latitude.compareTo(other.latitude) == 0 &&
                longitude.compareTo(other.longitude) == 0
    }

    fun getGeoPoint(): LatLng = LatLng(latitude, longitude)

    override fun hashCode(): Int {
        return 31 * (31 * address.hashCode() + (latitude.toBits() xor (latitude.toBits() ushr 32)).toInt()) + (longitude.toBits() xor (longitude.toBits() ushr 32)).toInt()
    }

    override fun toString() = this.address

}
