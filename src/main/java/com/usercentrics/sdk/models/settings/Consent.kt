/*
 * Pairs a serializable consent status with its history entries; neither property has a default, so
 * decoding requires both keys.
 */
package com.usercentrics.sdk.models.settings

import com.usercentrics.sdk.models.dataFacade.ConsentHistory
import kotlinx.serialization.Serializable

@Serializable
data class Consent(
    var history: List<ConsentHistory>,
    var status: Boolean,
)
