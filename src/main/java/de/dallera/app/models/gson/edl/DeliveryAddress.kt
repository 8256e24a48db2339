/*
 * Holds a recipient address and renders it as three lines: name, street, then postal code and
 * city.
 */
package de.dallera.app.models.gson.edl

import java.io.Serializable

data class DeliveryAddress(
        val firstname: String?,
        val lastname: String,
        val street: String?,
        val postalCode: String?,
        val city: String?,
        val country: String?
) : Serializable {
    fun toFormattedString(): String {
        // The first name and a space precede the last name only when a first name exists.
        val firstSection = when {
            firstname != null -> "$firstname $lastname"
            else -> lastname
        }
        val secondSection = "$street"
        val thirdSection = "$postalCode $city"

        return "$firstSection\n$secondSection\n$thirdSection"
    }
}
