/*
 * Wraps the "status" array of a tracking response. The overrides compare and hash the array by its
 * content, element by element, instead of by reference.
 */
package de.dallera.app.models

import java.util.Arrays

import com.google.gson.annotations.SerializedName

data class TrackingHistoryItems(
    @SerializedName("status") val items: Array<TrackingHistoryItem>? = null) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as TrackingHistoryItems

        // Two null arrays count as equal, and element equality uses TrackingHistoryItem.equals.
        if (!Arrays.equals(items, other.items)) return false

        return true
    }

    override fun hashCode(): Int {
        // A null array hashes to 0, matching how equals treats two null arrays.
        return items?.contentHashCode() ?: 0
    }

    override fun toString(): String {
        return "TrackingHistoryItems(items=${Arrays.toString(items)})"
    }


}
