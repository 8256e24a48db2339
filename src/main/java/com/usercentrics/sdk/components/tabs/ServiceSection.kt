/*
 * Data for one card section: render type, labels, content and tag.
 */
package com.usercentrics.sdk.components.tabs

data class ServiceSection(
    var type: String,
    var title: String,
    var description: String?,
    var content: Any,
    var tag: String? = null
)
