/*
 * Decodes a response whose single saveConsents field holds a ConsentsList.
 */
package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

@Serializable
internal data class SaveConsentsResponse(val saveConsents: ConsentsList)
