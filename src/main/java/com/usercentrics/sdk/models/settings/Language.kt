/*
 * Serializable language settings: the available choices, a nullable selector flag and the selected
 * value.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

@Serializable
data class Language(
    var available: List<String>,
    var isSelectorEnabled: Boolean?,
    var selected: String
)
