/*
 * Wraps one mutable label string in a serializable data class.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

@Serializable
data class Label(
	var label: String
)
