/*
 * Serializable record of one CCPA time value, written under the serial name timestamp.
 */
package com.usercentrics.sdk.models.deviceStorage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class StorageCCPA(@SerialName("timestamp") val timestampInMillis: Double)
