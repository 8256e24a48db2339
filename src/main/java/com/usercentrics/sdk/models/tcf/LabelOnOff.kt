/*
 * Holds a serializable pair of labels, one for on and one for off.
 */
package com.usercentrics.sdk.models.tcf

import kotlinx.serialization.Serializable

@Serializable
data class LabelOnOff(
    var onLabel: String,
    var offLabel: String
)
