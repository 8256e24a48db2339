/*
 * Serializable settings: an enabled flag, a label, a required link and an optional partner link,
 * each with its own label.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

@Serializable
data class PoweredBy(
    var isEnabled: Boolean,
    var label: String,
    var partnerUrl: String?,
    var partnerUrlLabel: String?,
    var url: String,
    var urlLabel: String,
)
