/*
 * Holds the consent entries found under the JSON "data" key.
 */
package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

/**
 * Property names serve as the JSON keys.
 */
@Serializable
data class ConsentsList(
    val data: List<ConsentData>
)
