package com.usercentrics.sdk.models.dataFacade

import kotlinx.serialization.Serializable

/**
 * One consent decision as it is dispatched to listeners, sent to the backend and buffered while
 * sending fails.
 */
@Serializable
internal data class DataTransferObject(
    val applicationVersion: String,
    val consent: DataTransferObjectConsent,
    val settings: DataTransferObjectSettings,
    val services: List<DataTransferObjectService>,
    val timestampInSeconds: Double
)

@Serializable
internal data class DataTransferObjectConsent(
    val action: ConsentAction,
    val type: ConsentType
)

@Serializable
internal data class DataTransferObjectService(
    val id: String,
    val name: String,
    val status: Boolean,
    val version: String,
    val processorId: String
)
