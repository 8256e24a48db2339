package com.usercentrics.sdk.services.iabtcf.core

import app.gvl.GlobalVendorList
import app.tcf.restrictions.IntIdSet
import app.tcf.restrictions.RestrictionMap

/**
 * The fields of a TC string (IAB TCF v2): the metadata of the core segment, the purpose, special
 * feature and vendor vectors, the publisher restrictions and the vendors disclosed/allowed.
 * Times are in deciseconds since the epoch, as the TC string stores them.
 */
class TCModel(var gvl: GlobalVendorList? = null) {
    var version: Int = 2
    var created: Long = 0L
    var lastUpdated: Long = 0L
    var cmpId: StringOrNumber = StringOrNumber.Int(0)
    var cmpVersion: StringOrNumber = StringOrNumber.Int(0)
    var consentScreen: Int = 0
    var consentLanguage: String = "EN"
    var vendorListVersion: StringOrNumber? = gvl?.vendorListVersion?.let { StringOrNumber.Int(it) }
    var policyVersion: Int = gvl?.tcfPolicyVersion ?: 2
    var isServiceSpecific: Boolean = false
    var userNonStandardStacks: Boolean = false
    var purposeOneTreatment: Boolean = false
    var publisherCountryCode: String = "AA"

    val specialFeatureOptins = IntIdSet()
    val purposeConsents = IntIdSet()
    val purposeLegitimateInterests = IntIdSet()
    val vendorConsents = IntIdSet()
    val vendorLegitimateInterests = IntIdSet()
    val vendorsDisclosed = IntIdSet()
    val vendorsAllowed = IntIdSet()
    val publisherConsents = IntIdSet()
    val publisherLegitimateInterests = IntIdSet()
    val publisherCustomConsents = IntIdSet()
    val publisherCustomLegitimateInterests = IntIdSet()
    val publisherRestrictions = RestrictionMap()

    init {
        gvl?.let { publisherRestrictions.initConfig(it) }
    }
}
