/*
 * Serializable pair of strings: processing location and third-party countries.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

@Serializable
data class DataDistribution (
    var processingLocation: String,
    var thirdPartyCountries: String
)
