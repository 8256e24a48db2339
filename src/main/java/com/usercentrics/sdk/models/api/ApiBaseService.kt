/*
 * Serializable service record implementing ApiBaseServiceInterface; absent fields decode to the
 * empty-string defaults, though description also accepts null.
 */
package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiBaseService (
  override var description: String? = "",
  override var templateId: String = "",
  override var version: String = ""
) : ApiBaseServiceInterface
