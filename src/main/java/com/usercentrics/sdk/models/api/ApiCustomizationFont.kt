/*
 * Serializable pair of a font family name and integer size.
 */
package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiCustomizationFont(
    var family: String,
    var size: Int
)
