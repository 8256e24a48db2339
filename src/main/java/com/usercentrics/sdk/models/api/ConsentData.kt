package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

/**
 * JSON Example (as an entry of [ConsentsList]):
 * {
 *     "data": [
 *         { "consentId": "xxx-xx-x-xxx-x" }
 *     ]
 * }
 */
@Serializable
data class ConsentData(
    val consentId: String
)
