/*
 * Wraps the nullable TrackingItem array that Gson reads from the JSON key status.
 */
package de.dallera.app.models

import java.util.Arrays

import com.google.gson.annotations.SerializedName

data class TrackingItems(@SerializedName("status") val items: Array<TrackingItem>? = null) {

    // arrays are compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as TrackingItems
        if (!Arrays.equals(items, other.items)) return false
        return true
    }

    /**
     * Matches equals by hashing array contents; a null array hashes to 0.
     */
    override fun hashCode() = items?.let { Arrays.hashCode(it) } ?: 0
}
