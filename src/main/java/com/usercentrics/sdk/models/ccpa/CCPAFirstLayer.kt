/*
 * Holds the first-layer settings for CCPA: title, variant, two descriptions, and language-selector
 * and overlay flags, all mutable.
 */
package com.usercentrics.sdk.models.ccpa

import com.usercentrics.sdk.models.gdpr.FirstLayerDescription
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization builds its serializer from the six primary-constructor properties, so the
 * five-argument constructor below is only a Kotlin convenience.
 */
@Serializable
data class CCPAFirstLayer(
        var description: FirstLayerDescription,
        var firstLayerDescription: FirstLayerDescription,
        var isLanguageSelectorEnabled: Boolean,
        var isOverlayEnabled: Boolean,
        var title: String,
        var variant: FirstLayerVariant
) {

    // uses the given description for both description and firstLayerDescription
    constructor(
            description: FirstLayerDescription,
            isLanguageSelectorEnabled: Boolean,
            isOverlayEnabled: Boolean,
            title: String,
            variant: FirstLayerVariant
    ): this(description, description, isLanguageSelectorEnabled, isOverlayEnabled, title, variant)
}
