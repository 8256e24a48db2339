/*
 * Serializable pair of title strings, one for processing location, one for third-party countries.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

@Serializable
data class DataDistributionTitle(
    var processingLocationTitle: String,
    var thirdPartyCountriesTitle: String
)
