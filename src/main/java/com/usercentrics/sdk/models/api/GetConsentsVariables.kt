package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

/**
 * JSON Example:
 * {
 *     "controllerId": "CONTROLLER_ID",
 *     "history": true
 * }
 */
@Serializable
internal data class GetConsentsVariables(
    val controllerId: String,
    val history: Boolean
)
