/*
 * Groups colour, font, numeric theme and optional logo URL into one serializable model.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

@Serializable
data class Customization (
    var color: CustomizationColor,
    var font: CustomizationFont,
    var theme: Int,
    var logoUrl: String?
)
