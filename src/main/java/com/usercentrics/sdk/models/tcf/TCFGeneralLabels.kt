/*
 * Holds six mutable strings, serializable with kotlinx.serialization; each is required on
 * decoding, since none has a default.
 */
package com.usercentrics.sdk.models.tcf

import kotlinx.serialization.Serializable

@Serializable
data class TCFGeneralLabels(
    var disclaimer: String,
    var features: String,
    var iabVendors: String,
    var nonIabPurposes: String,
    var nonIabVendors: String,
    var purposes: String
)
