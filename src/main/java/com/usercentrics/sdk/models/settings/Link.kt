/*
 * Serializable link made of a required label and a url that may be null.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

@Serializable
data class Link(
    var label: String,
    var url: String?
)
