/*
 * Serializable wrapper for one fileName string; it has no default, so decoding requires it.
 */
package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

@Serializable
internal data class ServiceGenerateData(val fileName: String)
