package com.usercentrics.sdk.models.deviceStorage

import k.g.a.c
import kotlinx.serialization.Serializable

@Serializable
internal data class CacheEntry(val content: String, val timestampInMillis: Long = c.g.f()) {
    fun isValid(maxAgeInMillis: Long): Boolean {
        // Strict less-than: an entry whose age equals maxAgeInMillis counts as expired.
        return c.g.f() - timestampInMillis < maxAgeInMillis
    }
}
