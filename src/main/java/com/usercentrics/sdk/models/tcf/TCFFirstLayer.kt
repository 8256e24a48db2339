/*
 * Mutable serializable holder for first-layer TCF settings: a title, two flags, a resurface note
 * and two description fields.
 */
package com.usercentrics.sdk.models.tcf

import kotlinx.serialization.Serializable

@Serializable
data class TCFFirstLayer(
    var description: TCFFirstLayerDescription,
    var hideToggles: Boolean,
    var isOverlayEnabled: Boolean,
    var title: String,
    var appLayerNoteResurface: String,
    var tcfFirstLayerDescription: TCFFirstLayerDescription
) {
    /**
     * Passes the same description object as both description and tcfFirstLayerDescription, so both
     * properties start out referencing one instance.
     */
    constructor(
        description: TCFFirstLayerDescription,
        hideToggles: Boolean,
        isOverlayEnabled: Boolean,
        title: String,
        appLayerNoteResurface: String
    ) : this(description, hideToggles, isOverlayEnabled, title, appLayerNoteResurface, description)
}
