/*
 * Serializable per-service record of ids, a status flag and consent history entries, which need a
 * contextual serializer at runtime.
 */
package com.usercentrics.sdk.models.deviceStorage

import com.usercentrics.sdk.models.dataFacade.ConsentHistory
import kotlinx.serialization.ContextualSerialization
import kotlinx.serialization.Serializable

@Serializable
data class StorageService(val history: List<@ContextualSerialization ConsentHistory>, val id: String, val processorId: String, val status: Boolean)
