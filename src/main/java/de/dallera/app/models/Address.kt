/*
 * Holds a postal contact (names, street, city, phone, email) that Gson fills from JSON and Android
 * passes between components as a Parcelable. Computed getters build display strings from the
 * nullable fields, with fullAddress and fullStreet built on streetAndNumber and postalCodeAndCity.
 * setFormattedAddress fills the fields from free text through AddressParser. equals and hashCode
 * compare content fields and leave out id, streetNo and phoneAreaCode.
 */
package de.dallera.app.models

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.annotations.SerializedName

data class Address(
    var id: Int = 0,
    @SerializedName("lastname")
    var lastName: String? = null,
    @SerializedName("firstname")
    var firstName: String? = null,
    var street: String? = null,
    var streetNo: String? = null,
    var addressExtension: String? = null,
    var postalCode: String? = null,
    var city: String? = null,
    var country: String? = null,
    var phoneAreaCode: String? = null,
    @SerializedName("phoneNo")
    var phoneNumber: String? = null,
    var email: String? = null
) : Cloneable, Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Writes id, then the eleven strings in a fixed order that createFromParcel reads back one by
     * one; changing either order shifts every later field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(lastName)
        dest.writeString(firstName)
        dest.writeString(street)
        dest.writeString(streetNo)
        dest.writeString(addressExtension)
        dest.writeString(postalCode)
        dest.writeString(city)
        dest.writeString(country)
        dest.writeString(phoneAreaCode)
        dest.writeString(phoneNumber)
        dest.writeString(email)
    }

    /**
     * super.clone copies each field into a new Address without running the constructor.
     */
    public override fun clone() = super.clone() as Address

    /**
     * Two addresses that differ only in id, streetNo or phoneAreaCode compare equal; hashCode uses
     * the same nine fields, so equal objects hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Address) return false
        return equals(lastName, other.lastName) && equals(street, other.street)
                && equals(postalCode, other.postalCode) && equals(city, other.city)
                && equals(country, other.country) && equals(
            firstName,
            other.firstName
        ) && equals(addressExtension, other.addressExtension)
                && equals(phoneNumber, other.phoneNumber) && equals(email, other.email)
    }

    /**
     * Gives "A B" for firstName "A" and lastName "B" when both are non-empty; otherwise it returns
     * lastName, so a firstName on its own yields null or an empty lastName.
     */
    val firstAndLastName: String? get() {
        val firstName = firstName
        val lastName = lastName
        if (!TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(firstName)) {
            return "$firstName $lastName"
        }
        return lastName
    }

    val fullAddress: String
        get() {
            fun join(ss: Array<String>, d: String, i: Int, n: Int): String {
                return (0..n - 1).map { ss[i + it] }.fold(StringBuilder(), { sb, s ->
                    if (sb.isNotEmpty()) sb.append(d)
                    sb.append(s)
                }).toString()
            }

            val streetAndNumber: String = this.streetAndNumber
            val postalCodeAndCity: String = this.postalCodeAndCity

            // Adds ", " only when both parts are non-empty: street "Main St", streetNo "5",
            // postalCode "10115" and a null city give "Main St 5, 10115".
            return streetAndNumber + (if (streetAndNumber.isNotEmpty() &&
                postalCodeAndCity.isNotEmpty()
            ) ", " else "") + postalCodeAndCity
        }

    val fullName: String? get() {
        // Puts lastName first, so lastName "B" and firstName "A" give "B, A"; a null lastName
        // returns null even when firstName is set.
        var fullName = lastName
        if (!TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(firstName)) {
            fullName += ", $firstName"
        }
        return fullName
    }

    val fullStreet: String get() {
        // The addressExtension is appended after ", " whenever it is non-null, including when it
        // is empty.
        return streetAndNumber + (if (addressExtension == null) "" else ", $addressExtension")
    }

    val postalCodeAndCity: String get() {
        val zip = postalCode
        val loc = city
        // Null parts are dropped, and the trim removes the trailing space left when only the
        // postal code is set, so "10115 " becomes "10115".
        return ("" + (if (zip != null) "$zip " else "") + (if (loc != null) loc else "")).trim { it <= ' ' }
    }

    val streetAndNumber: String get() {
        // streetNo appears only together with a street; a null street yields "" whatever streetNo
        // holds.
        return if (street == null) "" else "" + street + if (streetNo == null) "" else " $streetNo"
    }

    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + (lastName?.hashCode() ?: 0)
        result = 31 * result + (firstName?.hashCode() ?: 0)
        result = 31 * result + (street?.hashCode() ?: 0)
        result = 31 * result + (addressExtension?.hashCode() ?: 0)
        result = 31 * result + (postalCode?.hashCode() ?: 0)
        result = 31 * result + (city?.hashCode() ?: 0)
        result = 31 * result + (country?.hashCode() ?: 0)
        result = 31 * result + (phoneNumber?.hashCode() ?: 0)
        result = 31 * result + (email?.hashCode() ?: 0)
        return result
    }

    /**
     * Only lastName, street, postalCode, city and country are checked, so an address with only
     * firstName, phone or email counts as empty, while empty strings count as present.
     */
    val isEmpty: Boolean
        get() = lastName == null && street == null && postalCode == null && city == null && country == null

    fun setFormattedAddress(address: String?) {
        if (null == address) {
            return
        }
        // Each newline with its surrounding whitespace, and each comma, becomes a newline before
        // parsing, so "Main St 5, 10115 Berlin" reaches the parser as "Main St 5\n 10115 Berlin".
        val parsed = AddressParser().parse(
            address
                .replace("\\s*\n\\s*|,".toRegex(), "\n").trim { it <= ' ' })
        // A null parse leaves every field unchanged; otherwise id, country and phoneAreaCode keep
        // their old values, and the other nine fields take whatever the parser returned.
        if (null != parsed) {
            lastName = parsed.lastName
            street = parsed.street
            streetNo = parsed.streetNo
            postalCode = parsed.postalCode
            city = parsed.city
            firstName = parsed.firstName
            addressExtension = parsed.addressExtension
            phoneNumber = parsed.phoneNumber
            email = parsed.email
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Address> = object : Parcelable.Creator<Address> {
            // Reads in exactly the order writeToParcel wrote, replacing every default value of the
            // fresh Address().
            override fun createFromParcel(`in`: Parcel): Address {
                val address = Address()
                address.id = `in`.readInt()
                address.lastName = `in`.readString()
                address.firstName = `in`.readString()
                address.street = `in`.readString()
                address.streetNo = `in`.readString()
                address.addressExtension = `in`.readString()
                address.postalCode = `in`.readString()
                address.city = `in`.readString()
                address.country = `in`.readString()
                address.phoneAreaCode = `in`.readString()
                address.phoneNumber = `in`.readString()
                address.email = `in`.readString()
                return address
            }

            override fun newArray(size: Int): Array<Address?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Two nulls match, and a null never matches a non-null value.
         */
        private fun equals(o1: Any?, o2: Any?): Boolean {
            return if (o1 == null) o2 == null else o1 == o2
        }
    }
}
