/*
 * Holds a serializable, mutable second-layer model with title, descriptions, overlay flag and
 * tabs.
 */
package com.usercentrics.sdk.models.gdpr

import kotlinx.serialization.Serializable

@Serializable
data class SecondLayer(
    var description: String,
    var isOverlayEnabled: Boolean,
    var tabs: Tabs,
    var title: String,
    var secondLayerDescription: String
) {
    /**
     * Takes title first and copies description into secondLayerDescription too.
     */
    constructor(
        title: String,
        description: String,
        isOverlayEnabled: Boolean,
        tabs: Tabs
    ) : this(description, isOverlayEnabled, tabs, title, description)
}
