/*
 * Serializable font settings: a family name and an integer size.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

@Serializable
data class CustomizationFont (
    var family: String,
    var size: Int
)
