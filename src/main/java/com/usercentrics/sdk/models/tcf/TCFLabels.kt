/*
 * Bundles general strings, a Labels and a Vendor into one serializable value; all three must be
 * present when decoding.
 */
package com.usercentrics.sdk.models.tcf

import com.usercentrics.sdk.models.gdpr.Labels
import kotlinx.serialization.Serializable

@Serializable
data class TCFLabels(
    var general: TCFGeneralLabels,
    var nonTCFLabels: Labels,
    var vendor: Vendor,
)
