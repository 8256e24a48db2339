/*
 * Models one service from the settings as a serializable value: what data it collects and why, who
 * receives and processes it, its URLs, consent state, visibility flags and nested sub-services.
 * Kotlinx serialization maps fields through the primary constructor, while the secondary
 * constructor serves callers that have only one description text.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

/**
 * The serializer and the generated equals, hashCode and copy all work on the primary constructor's
 * properties. Every property is a var, so description and serviceDescription start equal when
 * built through the secondary constructor, which passes description twice, but they can later
 * diverge through assignment or copy.
 */
@Serializable
data class Service(
    var dataCollected: List<String>,
    var dataDistribution: DataDistribution,
    var dataPurposes: List<String>,
    var dataRecipients: List<String>,
    var description: String,
    var serviceDescription: String,
    var id: String,
    var language: Language,
    var legalBasis: List<String>,
    var name: String,
    var processingCompany: ProcessingCompany,
    var retentionPeriodDescription: String = "",
    var technologiesUsed: List<String>,
    var urls: URLs,
    var version: String,
    var categorySlug: String,
    var consent: Consent,
    var isEssential: Boolean,
    var isHidden: Boolean,
    var processorId: String,
    var subServices: List<BaseService>
) {
    // The description is used as the service description as well.
    constructor(
        dataCollected: List<String>,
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
        version: String,
        categorySlug: String,
        consent: Consent,
        isEssential: Boolean,
        isHidden: Boolean,
        processorId: String,
        subServices: List<BaseService>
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
        version,
        categorySlug,
        consent,
        isEssential,
        isHidden,
        processorId,
        subServices
    )
}
