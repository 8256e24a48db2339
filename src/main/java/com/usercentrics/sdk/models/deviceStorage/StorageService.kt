package com.usercentrics.sdk.models.deviceStorage

import com.usercentrics.sdk.models.dataFacade.ConsentHistory
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
internal data class StorageService(val history: List<@Contextual ConsentHistory>, val id: String, val processorId: String, val status: Boolean)
