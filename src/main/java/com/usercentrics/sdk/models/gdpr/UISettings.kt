/*
 * Holds the GDPR consent UI settings: six shared fields required by UISettingsInterface plus
 * GDPR-only buttons, labels and first- and second-layer content.
 */
package com.usercentrics.sdk.models.gdpr

import com.usercentrics.sdk.models.settings.Button
import com.usercentrics.sdk.models.settings.Customization
import com.usercentrics.sdk.models.settings.Language
import com.usercentrics.sdk.models.settings.Links
import com.usercentrics.sdk.models.settings.PoweredBy
import com.usercentrics.sdk.models.settings.UISettingsInterface
import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization rejects input missing any of the ten fields;
 * every field is a var and can be reassigned after decoding.
 */
@Serializable
data class UISettings(
    override var customization: Customization,
    override var isEmbeddingsEnabled: Boolean,
    override var language: Language,
    override var links: Links,
    override var poweredBy: PoweredBy,
    override var privacyButton: Button,
    var buttons: Buttons,
    var firstLayer: FirstLayer,
    var labels: Labels,
    var secondLayer: SecondLayer
) : UISettingsInterface
