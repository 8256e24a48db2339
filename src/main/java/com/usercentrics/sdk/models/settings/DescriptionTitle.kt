/*
 * Serializable description text with its title and a second description field.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

@Serializable
data class DescriptionTitle(
    var description: String,
    var descriptionTitleDescription: String,
    var title: String
) {
    /**
     * Copies description into descriptionTitleDescription, so ("a", "t") gives ("a", "a", "t").
     */
    constructor(description: String, title: String) : this(
        description, description, title)
}
