/*
 * Serializable color setting with one required primary value kept as a string.
 */
package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiCustomizationColor (
    var primary: String
)
