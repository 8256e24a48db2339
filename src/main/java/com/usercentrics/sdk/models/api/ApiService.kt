/*
 * Serializable service record that implements ApiBaseServiceInterface's description, templateId
 * and version, then adds a category slug, three status flags and nested sub-consents.
 */
package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiService(
    override var description: String?,
    override var templateId: String,
    override var version: String,
    var categorySlug: String,
    var defaultConsentStatus: Boolean,
    var isDeactivated: Boolean,
    var isHidden: Boolean,
    var subConsents: List<ApiBaseService>
) : ApiBaseServiceInterface
