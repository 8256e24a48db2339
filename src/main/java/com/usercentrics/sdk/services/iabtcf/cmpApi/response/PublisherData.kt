/*
 * Groups the publisher's purpose consent and legitimate-interest vectors with custom-purpose data
 * and per-vendor restrictions.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.response

internal data class PublisherData(
    var consents: BooleanVectorOrString,
    var legitimateInterests: BooleanVectorOrString,
    var customPurpose: ConsentData,
    var restrictions: Restrictions
)
