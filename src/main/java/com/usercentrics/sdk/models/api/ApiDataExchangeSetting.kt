/*
 * Serializable pair of a list of names and an integer type.
 */
package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiDataExchangeSetting(
    var names: List<String>,
    var type: Int
)
