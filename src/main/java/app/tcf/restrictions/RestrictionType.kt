package app.tcf.restrictions

/**
 * The restriction a publisher puts on a vendor's purpose; [value] is its 2-bit code in the TC string.
 */
enum class RestrictionType(val value: Int) {
    NOT_ALLOWED(0),
    REQUIRE_CONSENT(1),
    REQUIRE_LI(2);

    override fun toString(): String = value.toString()

    companion object {
        fun fromValue(value: Int): RestrictionType = values().first { it.value == value }
    }
}
