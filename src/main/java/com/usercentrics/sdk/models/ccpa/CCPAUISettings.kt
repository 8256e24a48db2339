/*
 * Data model for the CCPA UI settings, combining the six settings shared through
 * UISettingsInterface with CCPA-specific buttons, layer content and labels.
 */
package com.usercentrics.sdk.models.ccpa

import com.usercentrics.sdk.models.gdpr.Labels
import com.usercentrics.sdk.models.settings.Button
import com.usercentrics.sdk.models.settings.Customization
import com.usercentrics.sdk.models.settings.Language
import com.usercentrics.sdk.models.settings.Links
import com.usercentrics.sdk.models.settings.PoweredBy
import com.usercentrics.sdk.models.settings.UISettingsInterface
import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization fails on input missing any field; all are
 * var, so callers may reassign them later.
 */
@Serializable
data class CCPAUISettings(
    override var customization: Customization,
    override var isEmbeddingsEnabled: Boolean,
    override var language: Language,
    override var links: Links,
    override var poweredBy: PoweredBy,
    override var privacyButton: Button,
    var buttons: CCPAButtons,
    var firstLayer: CCPAFirstLayer,
    var labels: Labels,
    var secondLayer: CCPASecondLayer
) : UISettingsInterface
