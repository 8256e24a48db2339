/*
 * Serializable holder for default text, optional short text with its enabled flag, and separate
 * description fields.
 */
package com.usercentrics.sdk.models.gdpr

import kotlinx.serialization.Serializable

@Serializable
data class FirstLayerDescription(
        var default: String,
        var short: String?,
        val isShortEnabled: Boolean,
        var defaultDescription: String,
        var shortDescription: String?
) {

    /**
     * Seeds both description fields from default and short, so a null short yields a null
     * shortDescription.
     */
    constructor(
            default: String,
            short: String?,
            isShortEnabled: Boolean
    ) : this(
            default,
            short,
            isShortEnabled,
            default,
            short
    )

}
