/*
 * Serializable overlay settings: a darken integer and a list of target integers.
 */
package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiBackgroundOverlay (
  var darken: Int,
  var target: List<Int>
)
