/*
 * Wraps cached text with the Unix time in milliseconds when it was created.
 */
package com.usercentrics.sdk.models.deviceStorage

import com.soywiz.klock.DateTime
import kotlinx.serialization.Serializable

@Serializable
internal data class CacheEntry(val content: String, val timestampInMillis: Long = DateTime.nowUnixLong()) {
    fun isValid(maxAgeInMillis: Long): Boolean {
        // An entry exactly maxAgeInMillis old already counts as expired.
        return DateTime.nowUnixLong() - timestampInMillis < maxAgeInMillis
    }
}
