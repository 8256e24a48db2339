/*
 * Holds the settings for one consent screen, pairing the common fields required by
 * UISettingsInterface with its own buttons, first and second layers, labels and toggles, all
 * mutable after construction.
 */
package com.usercentrics.sdk.models.tcf

import com.usercentrics.sdk.models.settings.Button
import com.usercentrics.sdk.models.settings.Customization
import com.usercentrics.sdk.models.settings.Language
import com.usercentrics.sdk.models.settings.Links
import com.usercentrics.sdk.models.settings.PoweredBy
import com.usercentrics.sdk.models.settings.UISettingsInterface
import kotlinx.serialization.Serializable

/**
 * No property has a default value, so kotlinx.serialization requires every field to be present
 * when decoding and throws MissingFieldException if any is absent.
 */
@Serializable
public data class TCFUISettings(
    override var customization: Customization,
    override var isEmbeddingsEnabled: Boolean,
    override var language: Language,
    override var links: Links,
    override var poweredBy: PoweredBy,
    override var privacyButton: Button,
    var buttons: TCFButtons,
    var firstLayer: TCFFirstLayer,
    var labels: TCFLabels,
    var secondLayer: TCFSecondLayer,
    var toggles: Toggles,
) : UISettingsInterface
