/*
 * Groups the serializable texts for the TCF buttons; only denyAll is typed as Button, while the
 * other four are Label.
 */
package com.usercentrics.sdk.models.tcf

import com.usercentrics.sdk.models.settings.Button
import com.usercentrics.sdk.models.settings.Label
import kotlinx.serialization.Serializable

@Serializable
data class TCFButtons(
    var acceptAll: Label,
    var denyAll: Button,
    var save: Label,
    var manageSettings: Label,
    var showVendorTab: Label
)
