/*
 * Serializable record of disclosed vendor ids and a TC string; both fields must be present when
 * decoding.
 */
package com.usercentrics.sdk.models.deviceStorage

import kotlinx.serialization.Serializable

@Serializable
data class StorageTCF(
    val vendorsDisclosed: List<Int>,
    val tcString: String
)
