/*
 * Serializable holder of the mutable labels for consent and legitimate-interest toggles, plus an
 * on/off label pair for special features.
 */
package com.usercentrics.sdk.models.tcf

import com.usercentrics.sdk.models.settings.Label
import kotlinx.serialization.Serializable

@Serializable
data class Toggles(
    var consent: Label,
    var legitimateInterest: Label,
    var specialFeaturesToggle: LabelOnOff,
)
