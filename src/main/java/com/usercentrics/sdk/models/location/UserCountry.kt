/*
 * Serializable country record with every field defaulting to an empty string.
 */
package com.usercentrics.sdk.models.location

import kotlinx.serialization.Serializable

@Serializable
public data class UserCountry(
    val code: String = "",
    val name: String = "",
    val regionCode: String = ""
) {
    /**
     * Requires non-empty code and name; regionCode is not checked.
     */
    val isObjectWithValues: Boolean
        get() = code != "" && name != ""
}
