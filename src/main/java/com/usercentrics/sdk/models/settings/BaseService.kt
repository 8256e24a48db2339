/*
 * Holds the settings of one data-processing service as a serializable data class whose fields are
 * all mutable vars. A secondary constructor lets callers omit baseServiceDescription by filling it
 * from description instead.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization builds its serializer from the primary constructor, so serialized data
 * carries baseServiceDescription as its own field. Only retentionPeriodDescription has a default,
 * an empty string, in both constructors. The data-class equals, hashCode and copy cover all
 * fifteen properties, so an instance used as a map key must not be changed.
 */
@Serializable
data class BaseService(
    var dataCollected: List<String>,
    var dataDistribution: DataDistribution,
    var dataPurposes: List<String>,
    var dataRecipients: List<String>,
    var description: String,
    var baseServiceDescription: String,
    var id: String,
    var language: Language,
    var legalBasis: List<String>,
    var name: String,
    var processingCompany: ProcessingCompany,
    var retentionPeriodDescription: String = "",
    var technologiesUsed: List<String>,
    var urls: URLs,
    var version: String
) {
    // Uses the description as the base service description as well
    constructor(dataCollected: List<String>,
                dataDistribution: DataDistribution,
                dataPurposes: List<String>,
                dataRecipients: List<String>,
                description: String,
                id: String,
                language: Language,
                legalBasis: List<String>,
                name: String,
                processingCompany: ProcessingCompany,
                retentionPeriodDescription: String = "",
                technologiesUsed: List<String>,
                urls: URLs,
                version: String
    ) : this(
        dataCollected,
        dataDistribution,
        dataPurposes,
        dataRecipients,
        description,
        description,
        id,
        language,
        legalBasis,
        name,
        processingCompany,
        retentionPeriodDescription,
        technologiesUsed,
        urls,
        version);
}
