package app.tcf.restrictions

/**
 * A publisher restriction on one purpose; its unique key is "purposeId-restrictionTypeValue".
 */
class PurposeRestriction(
    var purposeId: Int? = null,
    var restrictionType: RestrictionType = RestrictionType.NOT_ALLOWED,
    private val vendorId: Int? = null
) {
    fun getUniqueKey(): String = "$purposeId$HASH_SEPARATOR${restrictionType.value}"

    /** The vendor this entry was listed for (listAllRestrictions), or 0. */
    fun vendorId(): Int = vendorId ?: 0

    fun restrictionType(): RestrictionType = restrictionType

    companion object {
        private const val HASH_SEPARATOR = "-"

        fun create(hash: String, vendorId: Int? = null): PurposeRestriction {
            val parts = hash.split(HASH_SEPARATOR)
            return PurposeRestriction(parts[0].toInt(), RestrictionType.fromValue(parts[1].toInt()), vendorId)
        }
    }
}
