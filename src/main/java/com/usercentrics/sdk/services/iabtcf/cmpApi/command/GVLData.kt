/*
 * Carries the fields from which GetVendorListCommand builds a GlobalVendorList directly when an
 * instance is passed as that command's param, so no list is loaded by version.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.command

import app.consent.gvl.Feature
import app.consent.gvl.Purpose
import app.consent.gvl.RestrictionEntry
import app.consent.gvl.Stack

data class GVLData(
    var versionOrVendorList: Any?,
    var lastUpdated: String?,
    var gvlSpecificationVersion: Int,
    var vendorListVersion: Int,
    var tcfPolicyVersion: Int,
    var vendors: Map<String, RestrictionEntry>,
    var features: Map<String, Feature>,
    var purposes: Map<String, Purpose>,
    var specialFeatures: Map<String, Feature>,
    var specialPurposes: Map<String, Purpose>,
    var stacks: Map<String, Stack>
)
