/*
 * Holds CCPA second-layer settings as mutable, serializable fields; the secondary constructor
 * fills both description fields from one text.
 */
package com.usercentrics.sdk.models.ccpa

import com.usercentrics.sdk.models.gdpr.Tabs
import kotlinx.serialization.Serializable

/**
 * The serialization plugin reads only the primary constructor's seven properties, none with
 * defaults, so decoded input needs both description fields.
 */
@Serializable
data class CCPASecondLayer (
    var description: String,
    var secondLayerDescription: String,
    var isLanguageSelectorEnabled: Boolean,
    var isOverlayEnabled: Boolean,
    var tabs: Tabs,
    var title: String,
    var variant: SecondLayerVariant
) {
    // Uses the same text as both the description and the second layer description
    constructor(
        description: String,
        isLanguageSelectorEnabled: Boolean,
        isOverlayEnabled: Boolean,
        tabs: Tabs,
        title: String,
        variant: SecondLayerVariant
    ): this(description, description, isLanguageSelectorEnabled, isOverlayEnabled, tabs, title, variant)
}
