/*
 * Serializable request options; credentials and mode are typed Any, so encoding needs a contextual
 * serializer for their runtime types.
 */
package com.usercentrics.sdk.models.api

import kotlinx.serialization.ContextualSerialization
import kotlinx.serialization.Serializable

@Serializable
internal data class OptionalOptions(
    @ContextualSerialization val credentials: Any,
    @ContextualSerialization val headers: Map<String, String>,
    @ContextualSerialization val mode: Any
)
