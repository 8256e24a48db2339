/*
 * Serializable wrapper holding one primary colour, stored as a string.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

@Serializable
data class CustomizationColor (
    var primary: String
)
