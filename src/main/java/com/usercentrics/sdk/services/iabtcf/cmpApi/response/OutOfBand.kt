/*
 * Carries the allowed-vendor and disclosed-vendor vectors for a response's out-of-band section.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.response

internal data class OutOfBand(
    var allowedVendors: BooleanVectorOrString,
    var disclosedVendors: BooleanVectorOrString
)
