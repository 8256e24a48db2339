/*
 * Serializable, mutable group of six strings per vendor, covering purposes, special purposes,
 * features, special features, legitimate interest and privacy policy.
 */
package com.usercentrics.sdk.models.tcf

import kotlinx.serialization.Serializable

@Serializable
data class Vendor(
    var features: String,
    var legitimateInterest: String,
    var privacyPolicy: String,
    var purposes: String,
    var specialFeatures: String,
    var specialPurposes: String,
)
