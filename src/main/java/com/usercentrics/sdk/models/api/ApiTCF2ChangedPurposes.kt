package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

/**
 * JSON Example:
 * {
 *     "purposes": [1, 2, 3],
 *     "legIntPurposes": [1, 2, 3]
 * }
 */
@Serializable
data class ApiTCF2ChangedPurposes(
    var purposes: List<Int>,
    var legIntPurposes: List<Int>
)
