/*
 * Carries a shipment address with Gson field mapping and Java serialization, and converts it from
 * a user profile or an Address and back to an Address. Only first and last name use JSON keys that
 * differ from the property names. The computed getters join parts for display, and
 * setStreetAndNumber splits one combined street string into two fields.
 */
package de.dallera.app.models.gson.shipments

import com.google.gson.annotations.SerializedName
import de.dallera.app.models.Address
import de.dallera.app.models.TargetCountryItem
import de.dallera.app.models.gson.account.UserProfile
import java.io.Serializable
import java.util.regex.Pattern

data class AddressV2(
        @SerializedName("firstname") var firstName: String? = null,
        @SerializedName("lastname") var lastName: String? = null,
        var street: String? = null,
        var streetNo: String? = null,
        var addressExtension: String? = null,
        var postalCode: String? = null,
        var city: String? = null,
        var country: String? = null,
        var prePhone: String? = null,
        var phone: String? = null,
        var preMobile: String? = null,
        var mobile: String? = null,
        var email: String? = null) : Serializable {

    companion object {

        /**
         * The country is always the German target country, whatever the profile holds; phone and
         * mobile area codes and numbers are copied across.
         */
        fun fromUserProfile(userProfile: UserProfile): AddressV2 {
            return AddressV2(userProfile.firstname,
                    userProfile.lastname,
                    userProfile.street,
                    userProfile.streetNo,
                    userProfile.addressExtension,
                    userProfile.postalCode,
                    userProfile.city,
                    TargetCountryItem.TargetCountry.GERMANY.country,
                    userProfile.areaCodePhoneNo,
                    userProfile.phoneNo,
                    userProfile.areaCodeMobileNo,
                    userProfile.mobileNo,
                    userProfile.email)
        }

        /**
         * No mobile fields are taken from the Address, so preMobile and mobile stay null; the
         * named email argument skips over them.
         */
        fun fromAddress(address: Address): AddressV2 {
            return AddressV2(address.firstName,
                    address.lastName,
                    address.street,
                    address.streetNo,
                    address.addressExtension,
                    address.postalCode,
                    address.city,
                    address.country,
                    address.phoneAreaCode,
                    address.phoneNumber,
                    email = address.email)
        }
    }

    /**
     * Joins street and number with a space, e.g. "Hauptstr" and "12" give "Hauptstr 12"; returns
     * null when the joined text is empty.
     */
    val fullStreet: String?
        get() {
            var fullString = if (street != null) street + "" else ""
            fullString += if (streetNo != null) " " + streetNo else ""
            return if (fullString.isEmpty()) null else fullString
        }

    /**
     * Gives e.g. "10115 Berlin" from postal code and city, or null when the joined text is empty.
     */
    val destination: String?
        get() {
            var destination = if (postalCode != null) postalCode + " " else ""
            destination += if (city != null) city else ""
            return if (destination.isEmpty()) null else destination
        }

    /**
     * Unlike the two getters above, this never returns null; with no names set it yields an empty
     * string.
     */
    val fullName: String
        get() {
            var fullName = if (firstName != null) firstName + " " else ""
            fullName += if (lastName != null) lastName else ""
            return fullName
        }

    // Splits the input at its first digit into street name and house number
    fun setStreetAndNumber(street: String?) {
        // A null input leaves both street fields untouched.
        if (street == null) {
            return
        }
        val m = Pattern.compile("\\d").matcher(street)
        if (m.find()) {
            this.street = street.substring(0, m.start()).trim { it <= ' ' }
            // Example: "Hauptstr. 12a" gives street "Hauptstr." and streetNo "12a"; the trim drops
            // spaces and control characters.
            streetNo = street.substring(m.start()).trim { it <= ' ' }
        } else {
            // Without a digit, streetNo keeps whatever value it had before.
            this.street = street.trim { it <= ' ' }
        }
    }

    /**
     * Country is always set to the German target country, not this object's country, and the
     * mobile fields are not carried over.
     */
    fun toAddress() :Address {
        return Address(lastName = lastName,
                firstName = firstName,
                street = street,
                streetNo = streetNo,
                addressExtension = addressExtension,
                postalCode = postalCode,
                city = city,
                country = TargetCountryItem.TargetCountry.GERMANY.country,
                phoneAreaCode = prePhone,
                phoneNumber = phone,
                email = email)
    }
}
