/*
 * Serializable, mutable model of the TCF second layer, holding its title, description, overlay
 * flag and tabs.
 */
package com.usercentrics.sdk.models.tcf

import kotlinx.serialization.Serializable

@Serializable
data class TCFSecondLayer(
    var description: String,
    var isOverlayEnabled: Boolean,
    var tabs: TCFTabs,
    var title: String,
    var tcfSecondLayerDescription: String
) {

    /**
     * Callers without a separate second-layer text get tcfSecondLayerDescription set to the same
     * value as description.
     */
    constructor(title: String, description: String, isOverlayEnabled: Boolean, tabs: TCFTabs): this(
        description = description,
        isOverlayEnabled = isOverlayEnabled,
        tabs = tabs,
        title = title,
        tcfSecondLayerDescription = description
    )
}
