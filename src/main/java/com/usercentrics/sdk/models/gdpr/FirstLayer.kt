/*
 * Serializable first-layer settings holding a title, an overlay flag and two description fields
 * that can share one value.
 */
package com.usercentrics.sdk.models.gdpr

import kotlinx.serialization.Serializable

@Serializable
data class FirstLayer(
    var description: FirstLayerDescription,
    var firstLayerDescription: FirstLayerDescription,
    var isOverlayEnabled: Boolean,
    var title: String
) {
    /**
     * The three-argument constructor passes the same object to both description and
     * firstLayerDescription, so both properties start out pointing to one instance.
     */
    constructor(description: FirstLayerDescription, isOverlayEnabled: Boolean, title: String) : this (
        description = description,
        firstLayerDescription = description,
        isOverlayEnabled = isOverlayEnabled,
        title = title
    )
}
