/*
 * Describes a parcel shop by its address parts; parcelShopId defaults to 0 and isFavourite to
 * false.
 */
package de.dallera.app.models.gson.edl

data class BookableShop(
        val parcelShopId: Int = 0,
        val name: String? = null,
        val street: String? = null,
        val streetNo: String? = null,
        val postalCode: String? = null,
        val city: String? = null,
        val isFavourite: Boolean = false
)
