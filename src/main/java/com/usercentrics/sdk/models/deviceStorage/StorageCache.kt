/*
 * Serializable collection of cached entries, each looked up by its cache key string.
 */
package com.usercentrics.sdk.models.deviceStorage

import kotlinx.serialization.Serializable

@Serializable
internal data class StorageCache(val map: Map<String /*cacheKey*/, CacheEntry>)
