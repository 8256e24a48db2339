package app.tcf.restrictions

/**
 * The segments of a TC string; [value] is the 3-bit segment type written at the start of every
 * segment but the core one.
 */
enum class SegmentType(val value: Int) {
    CORE(0),
    VENDORS_DISCLOSED(1),
    VENDORS_ALLOWED(2),
    PUBLISHER_TC(3)
}
