/*
 * Wraps the array of update times, with equals and hashCode based on the array's contents rather
 * than its reference.
 */
package de.dallera.app.models.remote

data class ScheduledUpdates(
    val times: DoubleArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ScheduledUpdates

        if (!times.contentEquals(other.times)) return false
        return true
    }

    override fun hashCode(): Int {
        return times.contentHashCode()
    }
}
