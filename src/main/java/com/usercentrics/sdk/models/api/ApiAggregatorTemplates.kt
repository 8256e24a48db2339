/*
 * Holds the list of aggregator services that kotlinx serialization decodes from the templates
 * field.
 */
package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiAggregatorTemplates (
  var templates: List<ApiAggregatorService>
)
