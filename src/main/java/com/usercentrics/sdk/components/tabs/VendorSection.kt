/*
 * Holds one vendor card section's render type, heading, content and tag.
 */
package com.usercentrics.sdk.components.tabs

internal data class VendorSection(
    var type: String,
    var title: String,
    var content: Any,
    var tag: String? = null
)
