/*
 * Holds a consent vector and a legitimate-interest vector together.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.response

internal data class ConsentData(
    var consents: BooleanVectorOrString,
    var legitimateInterests: BooleanVectorOrString
)
