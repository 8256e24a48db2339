/*
 * Serializable holder for four button settings: acceptAll and save are Labels, while denyAll and
 * showSecondLayer are Buttons.
 */
package com.usercentrics.sdk.models.gdpr

import com.usercentrics.sdk.models.settings.Button
import com.usercentrics.sdk.models.settings.Label
import kotlinx.serialization.Serializable

@Serializable
data class Buttons(
    var acceptAll: Label,
    var denyAll: Button,
    var save: Label,
    var showSecondLayer: Button
)
