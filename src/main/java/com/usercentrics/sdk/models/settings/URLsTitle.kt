/*
 * Holds four non-null title strings, made encodable and decodable by kotlinx.serialization through
 * its @Serializable annotation.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

@Serializable
data class URLsTitle(
    var cookiePolicyTitle: String,
    var dataProcessingAgreementTitle: String,
    var optOutTitle: String,
    var privacyPolicyTitle: String
)
