/*
 * Models a serializable category that groups services, with display text and flags marking it
 * essential or hidden.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional when
 * decoding; serialization goes through the primary constructor only.
 */
@Serializable
data class Category(
    var description: String = "",
    var categoryDescription: String = "",
    var isEssential: Boolean = false,
    var isHidden: Boolean = false,
    var label: String = "",
    var services: List<Service> = listOf(),
    var slug: String = "",
) {
    // Uses the description for the category description as well
    constructor(
        description: String,
        isEssential: Boolean,
        isHidden: Boolean,
        label: String,
        services: List<Service>,
        slug: String,
    ) : this(description, description, isEssential, isHidden, label, services, slug)
}
