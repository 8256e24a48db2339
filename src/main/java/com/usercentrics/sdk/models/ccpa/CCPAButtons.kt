/*
 * Groups the serializable save and opt-out notice labels with the second-layer button, all mutable
 * after decoding.
 */
package com.usercentrics.sdk.models.ccpa

import com.usercentrics.sdk.models.settings.Button
import com.usercentrics.sdk.models.settings.Label
import kotlinx.serialization.Serializable

@Serializable
data class CCPAButtons(
    var save: Label,
    var showSecondLayer: Button,
    var optOutNotice: Label
)
