/*
 * Holds serializable settings for a button whose link URL may be absent.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

@Serializable
data class Button(
    var isEnabled: Boolean,
    var label: String,
    var url: String? = null,
)
