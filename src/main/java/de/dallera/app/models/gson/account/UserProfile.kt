/*
 * Holds a user account's profile as a data object for Gson: the text fields default to null, and
 * the four boolean flags default to false and use JSON names without the is prefix.
 */
package de.dallera.app.models.gson.account

import com.google.gson.annotations.SerializedName

data class UserProfile(
    var partnerId: String? = null,
    var username: String? = null,
    var password: String? = null,
    var email: String? = null,
    var newEmail: String? = null,
    var salutation: String? = null,
    var firstname: String? = null,
    var lastname: String? = null,
    var addressExtension: String? = null,
    var street: String? = null,
    var streetNo: String? = null,
    var postalCode: String? = null,
    var city: String? = null,
    var areaCodePhoneNo: String? = null,
    var phoneNo: String? = null,
    var areaCodeMobileNo: String? = null,
    var mobileNo: String? = null,

    @SerializedName("deliveryForecastPerEmail")
    var isDeliveryForecastPerEmail: Boolean = false,
    @SerializedName("newsletterAcceptedEmail")
    var isNewsletterAcceptedEmail: Boolean = false,
    @SerializedName("newsletterAcceptedLetter")
    var isNewsletterAcceptedLetter: Boolean = false,
    @SerializedName("newsletterAcceptedPhone")
    var isNewsletterAcceptedPhone: Boolean = false
) {
    // An empty date is stored as null
    var dateOfBirth: String? = null
        set(value) {
            // Only an exact empty string becomes null, so " " is kept. Because dateOfBirth is
            // declared in the body, it is left out of the generated equals, hashCode, copy and
            // toString.
            field = value?.takeIf { it != "" }
        }
}
