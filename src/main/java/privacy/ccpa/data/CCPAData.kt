package privacy.ccpa.data

/**
 * The parts of the IAB US-privacy string: version, notice given, opted out of sale, covered by
 * the LSPA. A null flag is written as "-" (not applicable).
 */
data class CCPAData(
    val version: Int,
    val noticeGiven: Boolean?,
    val optedOut: Boolean?,
    val lspact: Boolean?
) {
    /**
     * For example CCPAData(1, true, false, false) gives "1YNN".
     */
    override fun toString(): String = "$version${flag(noticeGiven)}${flag(optedOut)}${flag(lspact)}"

    private fun flag(value: Boolean?) = when (value) {
        true -> "Y"
        false -> "N"
        null -> "-"
    }

    companion object {
        /**
         * Reads a US-privacy string such as "1YNN"; gives null when it is not four characters or
         * the version is not a digit.
         */
        fun fromString(value: String?): CCPAData? {
            if (value == null || value.length != 4) return null
            val version = value[0].toString().toIntOrNull() ?: return null
            return CCPAData(version, read(value[1]), read(value[2]), read(value[3]))
        }

        private fun read(c: Char): Boolean? = when (c) {
            'Y' -> true
            'N' -> false
            else -> null
        }
    }
}
