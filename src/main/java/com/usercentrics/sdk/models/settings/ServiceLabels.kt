/*
 * Groups label texts for a service's sections, some as plain strings and some as nested title
 * objects, all mutable after decoding.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any of the eleven is absent.
 */
@Serializable
data class ServiceLabels(
    var dataCollected: DescriptionTitle,
    var dataDistribution: DataDistributionTitle,
    var dataPurposes: DescriptionTitle,
    var dataRecipientsTitle: String,
    var descriptionTitle: String,
    var history: DescriptionTitle,
    var legalBasis: DescriptionTitle,
    var processingCompanyTitle: String,
    var retentionPeriodTitle: String,
    var technologiesUsed: DescriptionTitle,
    var urls: URLsTitle
)
