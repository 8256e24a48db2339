/*
 * Holds vendor ids in a sorted set, so duplicates collapse, ids() returns them ascending and
 * maxId() reads the last one.
 */
package app.tcf.restrictions

/**
 * The vendor ids under one publisher restriction.
 */
class RestrictionBucket {
    private val vendorIds = sortedSetOf<Int>()

    val isEmpty: Boolean
        get() = vendorIds.isEmpty()

    fun add(vendorId: Int) {
        vendorIds.add(vendorId)
    }

    fun remove(vendorId: Int) {
        vendorIds.remove(vendorId)
    }

    fun matches(vendorId: Int): Boolean = vendorIds.contains(vendorId)

    fun ids(): List<Int> = vendorIds.toList()

    /**
     * Empty gives null rather than 0.
     */
    fun maxId(): Int? = if (vendorIds.isEmpty()) null else vendorIds.last()
}
