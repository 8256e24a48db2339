/*
 * Serializable record of a company's name, address and data protection officer, all non-null.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

@Serializable
data class ProcessingCompany(
    var address: String,
    var dataProtectionOfficer: String,
    var name: String
)
