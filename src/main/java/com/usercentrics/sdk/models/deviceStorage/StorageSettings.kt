/*
 * Serializable settings record whose fields all default to empty, so decoding tolerates missing
 * keys; isObjectWithValues then tells whether the record is complete.
 */
package com.usercentrics.sdk.models.deviceStorage

import kotlinx.serialization.Serializable

@Serializable
data class StorageSettings(
    val controllerId: String = "",
    val id: String = "",
    val language: String = "",
    val services: List<StorageService> = emptyList(),
    val version: String = ""
) {
    // True only when every field holds a non-empty value.
    fun isObjectWithValues(): Boolean {
        // For example, a default-constructed instance gives false, as does one that is complete
        // except for an empty services list.
        return !(controllerId == "" ||
                id == "" ||
                language == "" ||
                services.isEmpty() ||
                version == "")
    }
}
