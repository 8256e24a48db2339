/*
 * Holds a fixed set of consent-related text strings as a serializable data class. Callers either
 * pass all fourteen strings, or use the twelve-argument constructor, which copies explicit and
 * implicit into their label fields.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

/**
 * Serialization follows the primary constructor, so all fourteen properties must be present when
 * decoding because none has a default. Only showMore and readMore are read-only, so explicitLabel
 * can later differ from explicit.
 */
@Serializable
data class GeneralLabels(
    var consentGiven: String,
    var consentNotGiven: String,
    var consentType: String,
    var controllerId: String,
    var copy: String,
    var date: String,
    var decision: String,
    var explicit: String,
    var explicitLabel: String,
    var implicit: String,
    var implicitLabel: String,
    var processorId: String,
    val showMore: String,
    val readMore: String
) {
    // Reuses explicit and implicit as their own labels
    constructor(
        consentGiven: String,
        consentNotGiven: String,
        consentType: String,
        controllerId: String,
        copy: String,
        date: String,
        decision: String,
        explicit: String,
        implicit: String,
        processorId: String,
        showMore: String,
        readMore: String
    ) : this(
        consentGiven = consentGiven,
        consentNotGiven = consentNotGiven,
        consentType = consentType,
        controllerId = controllerId,
        copy = copy,
        date = date,
        decision = decision,
        explicit = explicit,
        explicitLabel = explicit,
        implicit = implicit,
        implicitLabel = implicit,
        processorId = processorId,
        showMore = showMore,
        readMore = readMore
    )
}
