/*
 * Serializable record of a location's country code, country name and region code.
 */
package com.usercentrics.sdk.models.location

import kotlinx.serialization.Serializable

@Serializable
internal data class CountryData(
    val countryCode: String,
    val countryName: String,
    val regionCode: String
)
