/*
 * Holds one consent record decoded from an API response; the JSON key timestamp fills
 * timestampInSeconds, kept as a string.
 */
package com.usercentrics.sdk.models.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UserConsentResponse(
    val consentId: String,
    val status: Boolean,
    val templateId: String,
    @SerialName("timestamp")
    val timestampInSeconds: String,
    val action: String,
    val updatedBy: String,
    val settingsVersion: String
)
