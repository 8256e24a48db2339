/*
 * Serializable consent history entry that adds language, timestamp and versions to the
 * ConsentInterface fields.
 */
package com.usercentrics.sdk.models.dataFacade

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * timestampInSeconds is serialized under the name timestamp rather than its property name.
 */
@Serializable
data class ConsentHistory(
    override var action: ConsentAction,
    override var status: Boolean,
    override var type: ConsentType,
    val language: String,
    @SerialName("timestamp")
    val timestampInSeconds: Double,
    val versions: Versions
) : ConsentInterface
