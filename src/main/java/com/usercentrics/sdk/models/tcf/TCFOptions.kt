/*
 * Mutable holder of TCF settings: CMP identity, consent script location, GDPR flags, publisher
 * country, and the chosen vendor and stack ids.
 */
package com.usercentrics.sdk.models.tcf

data class TCFOptions(
    var changedPurposes: TCFChangedPurposes,
    var cmpId: Int,
    var cmpVersion: Int,
    var consensuScriptPath: String,
    var consensuSubdomain: String,
    var gdprApplies: Boolean,
    var isServiceSpecific: Boolean,
    var publisherCountryCode: String,
    var purposeOneTreatment: Boolean,
    var vendorIds: List<Int>,
    var stackIds: List<Int>,
)
