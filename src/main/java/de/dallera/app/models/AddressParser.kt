package de.dallera.app.models

import java.util.Arrays
import java.util.regex.Pattern

class AddressParser {
    /**
     * Address being built by the current parse call; the helpers dereference it with !!, and
     * concurrent parse calls on one instance would share it.
     */
    private var address: Address? = null

    private fun containsEmail(value: String): Boolean {
        return value.contains("@")
    }

    /**
     * Only D, A and CH are mapped; any other value, including null, is returned unchanged.
     */
    private fun expandCountry(countryCode: String?): String? {
        return when (countryCode) {
            "D" -> "DEU"
            "A" -> "AUT"
            "CH" -> "CHE"
            else -> countryCode
        }
    }

    /**
     * Example: "D-12345 Berlin" gives group 1 "D" (stored as "DEU"), postal code "12345" and city
     * "Berlin"; the country prefix before the 4-5 digit code is optional.
     */
    private fun parseCity(cityLine: String): Boolean {
        val matcher = CITY_PATTERN.matcher(cityLine)
        if (!matcher.matches()) {
            return false
        }
        address!!.country = expandCountry(matcher.group(1))
        address!!.postalCode = matcher.group(2)
        address!!.city = matcher.group(3)
        return true
    }

    /**
     * Tries, in order: "Last, First" split at the comma; a line containing GmbH, AG or GbR (any
     * case) kept whole as last name; several words, where the last word becomes lastName and the
     * rest firstName; otherwise the whole line as lastName.
     */
    private fun parseName(nameLine: String) {
        val nameMatcher = NAME_PATTERN.matcher(nameLine)
        if (nameMatcher.matches()) {
            address!!.lastName = nameMatcher.group(1)
            address!!.firstName = nameMatcher.group(2)
            return
        }

        if (COMPANY_PATTERN.matcher(nameLine).find()) {
            address!!.lastName = nameLine
            return
        }

        val companyMatcher = COMPANY_NAME_PATTERN.matcher(nameLine)
        if (companyMatcher.matches()) {
            address!!.firstName = companyMatcher.group(1)
            address!!.lastName = companyMatcher.group(2)
            return
        }

        address!!.lastName = nameLine
    }

    /**
     * Example: "Hauptstraße 12a" gives street "Hauptstraße" and streetNo "12a"; the number may
     * also be a range like "12-14" or "3a-b", followed by up to three "/" parts.
     */
    private fun parseStreet(streetLine: String): Boolean {
        val matcher = STREET_PATTERN.matcher(streetLine)
        if (matcher.matches()) {
            address!!.street = matcher.group(1)
            address!!.streetNo = matcher.group(2)
            return true
        }
        return false
    }

    /**
     * Trimming removes every character up to and including space, so control characters go too;
     * the returned array is new and holds only non-blank, trimmed lines.
     */
    private fun removeEmptyLines(lines: Array<String>): Array<String> {
        val result = mutableListOf<String>()
        for (line in lines) {
            if (line.trim { it <= ' ' }.isEmpty()) {
                continue
            }
            result.add(line.trim { it <= ' ' })
        }
        return result.toTypedArray()
    }

    // Lines are separated by line breaks or commas.
    private fun splitAddressIntoLines(singleLineAddress: String): Array<String> {
        val lines = singleLineAddress.trim { it <= ' ' }.split(Regex("\n|\r\n?|\u2028|\u2029|,"))
        // Drops trailing empty strings left by a trailing separator.
        return lines.dropLastWhile { it.isEmpty() }.toTypedArray()
    }

    fun parse(singleLineAddress: String?): Address? {
        if (singleLineAddress == null) {
            return null
        }

        var lines: Array<String> = removeEmptyLines(splitAddressIntoLines(singleLineAddress))
        // Fewer than two non-blank lines cannot be parsed, so the result is null.
        if (lines.size < 2) {
            return null
        }

        address = Address()
        // Germany is the default and is replaced when a city line or a later line supplies a
        // country.
        address!!.country = TargetCountryItem.germany.countryCode

        for (i in lines.indices) {
            val line = lines[i]
            // Only the first email line is removed; the loop breaks right after lines is rebuilt,
            // because its index range came from the old, longer array.
            if (containsEmail(line)) {
                address!!.email = line
                lines[i] = ""
                lines = removeEmptyLines(lines)
                break
            }
        }

        for (i in lines.indices) {
            val line = lines[i]
            val matcher = PHONE_PATTERN.matcher(line)

            // The whole line must be digits, optionally after "+" or a parenthesised prefix, with
            // only spaces, dashes, parentheses, slashes and digits after that.
            if (matcher.matches()) {
                val phoneNumber = matcher.group(0)!!

                parsePhoneNumber(phoneNumber, address!!)

                lines[i] = ""
                lines = removeEmptyLines(lines)
                break
            }
        }

        for (i in lines.indices) {
            val line = lines[i]

            // The line after the city line, if any, is taken verbatim as the country and overrides
            // the one parsed from the prefix.
            if (parseCity(line)) {

                if (i + 1 < lines.size) {
                    address!!.country = lines[i + 1]
                }

                if (i > 0) {
                    if (parseStreet(lines[i - 1])) {
                        if (i > 1) {
                            parseName(lines[0])
                        }
                        if (i > 2) {
                            address!!.addressExtension = join(Arrays.copyOfRange(lines, 1, i - 1), " ")
                        }
                    } else {
                        parseName(lines[0])
                        if (i > 1) {
                            address!!.addressExtension = join(Arrays.copyOfRange(lines, 1, i), " ")
                        }
                    }
                }
                // Returns as soon as a city line is found, even when no street was recognised.
                return address
            }
        }

        // Fallback with no city line: the first street line is used, and the next two lines are
        // taken verbatim as city and country.
        for (i in lines.indices) {
            val line = lines[i]

            if (parseStreet(line)) {

                if (i + 1 < lines.size) {
                    address!!.city = lines[i + 1]
                }

                if (i + 2 < lines.size) {
                    address!!.country = lines[i + 2]
                }

                if (i > 0) {
                    parseName(lines[0])
                    if (i > 1) {
                        address!!.addressExtension = join(Arrays.copyOfRange(lines, 1, i), " ")
                    }
                }

                return address
            }
        }

        // Returns null when neither a city nor a street line is found; any email or phone found is
        // discarded.
        return null
    }

    companion object {
        private val CITY_PATTERN = Pattern.compile("^(?:([A-Z]{1,3})\\s*[- ]?\\s*)?(\\d{4,5})\\s+(\\D.*)$")
        private val STREET_PATTERN = Pattern.compile("^(\\D.*)\\s+(\\d+(?:[a-zA-Z]?\\s*-\\s*\\d+\\s*[a-zA-Z]?|\\s*[a-zA-Z](?:\\s*-\\s*[a-zA-Z])?)?" + "(?:\\s*/\\s*(?:[A-Z]|\\d+)){0,3})$")
        private val NAME_PATTERN = Pattern.compile("^(\\D[^,]*)\\s*,\\s*(.*)")
        private val COMPANY_PATTERN = Pattern.compile("\\b(GmbH|AG|GbR)\\b", Pattern.CASE_INSENSITIVE)
        private val COMPANY_NAME_PATTERN = Pattern.compile("^(\\D.*)\\s+(\\S+)$")

        private val PHONE_PATTERN = Pattern.compile("^(?:\\+?\\d+|\\(\\d+\\)|\\d+)[- ()/0-9]*$")

        private fun normalizePhoneNumber(phoneNumber: String): String {
            return phoneNumber.replace(" ", "").trim { it <= ' ' }
        }

        private fun preNormalizePhoneNumber(phoneNumber: String): String {
            return phoneNumber.replace("+", "00").replace("-", "").replace("(", "")
                    .replace(")", "").replace("/", "")
        }

        /**
         * Puts the delimiter only between elements; an empty array gives an empty string.
         */
        fun join(s: Array<String>, delimiter: String): String {
            val sb = StringBuilder()

            for (i in s.indices) {
                if (i > 0) {
                    sb.append(delimiter)
                }
                sb.append(s[i])
            }

            return sb.toString()
        }

        /**
         * Example: "+49 30 1234567" becomes "0049 30 1234567"; the first space is at index 4, so
         * the area code is "0049" and the number "301234567". With no space, "0301234567" splits
         * at 10/2=5 into "03012" and "34567".
         */
        fun parsePhoneNumber(phoneNumber: String, address: Address) {
            val normalizedPhoneNumber = preNormalizePhoneNumber(phoneNumber)
            // Area code ends at the first space, else in the middle, but after at most 8 characters.
            var splitIndex = normalizedPhoneNumber.indexOf(" ")
            if (splitIndex <= 0) {
                splitIndex = normalizedPhoneNumber.length / 2
            }
            if (splitIndex > 8) {
                splitIndex = 8
            }

            address.phoneAreaCode = normalizePhoneNumber(normalizedPhoneNumber.substring(0, splitIndex))
            address.phoneNumber = normalizePhoneNumber(normalizedPhoneNumber.substring(splitIndex, normalizedPhoneNumber.length))
        }

        /**
         * Returns [street, houseNumber] when the pattern matches, e.g. "Hauptstraße 12" gives
         * ["Hauptstraße", "12"]; otherwise it returns a single element, the input.
         */
        fun tryParseStreet(street: String): Array<String> {
            val result = mutableListOf<String>()
            val matcher = STREET_PATTERN.matcher(street)

            var streetName = street
            if (matcher.matches()) {
                result.add(matcher.group(1)!!)
                streetName = matcher.group(2)!!
            }

            result.add(streetName)
            return result.toTypedArray()
        }
    }
}
