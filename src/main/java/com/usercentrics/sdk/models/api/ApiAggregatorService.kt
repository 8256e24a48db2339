/*
 * Holds one service record from the API as a mutable kotlinx.serialization data class that
 * implements ApiBaseServiceInterface through its description, templateId and version properties.
 * Four of its list properties are read and written through StringOrListSerializer rather than the
 * default list serializer.
 */
package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

/**
 * Properties with a default may be missing from the input. Decoding fails with a missing-field
 * error if any property without a default is absent, such as templateId, dataPurposes, language or
 * optOutUrl. Only description, dataProcessor and dataProcessors accept null.
 */
@Serializable
data class ApiAggregatorService(
    override var description: String? = "",
    var descriptionOfService: String = "",
    override var templateId: String,
    override var version: String,
    var addressOfProcessingCompany: String = "",
    var cookiePolicyURL: String = "",
    @Serializable(with = StringOrListSerializer::class)
    var dataCollectedList: List<String> = listOf(),
    var dataProtectionOfficer: String = "",
    var dataProcessor: String? = "",
    var dataProcessors: List<String>? = listOf(),
    var dataPurposes: List<String>,
    @Serializable(with = StringOrListSerializer::class)
    var dataPurposesList: List<String> = listOf(),
    @Serializable(with = StringOrListSerializer::class)
    var dataRecipientsList: List<String> = listOf(),
    var language: String,
    var languagesAvailable: List<String> = listOf(),
    var legalBasisList: List<String> = listOf(),
    var legalGround: String,
    var linkToDpa: String,
    var locationOfProcessing: String,
    var nameOfProcessingCompany: String = "",
    var optOutUrl: String,
    var policyOfProcessorUrl: String,
    var privacyPolicyURL: String = "",
    var processingCompany: String,
    var retentionPeriodDescription: String = "",
    var retentionPeriodList: List<String> = listOf(),
    @Serializable(with = StringOrListSerializer::class)
    var technologyUsed: List<String> = listOf(),
    var thirdCountryTransfer: String = ""
) : ApiBaseServiceInterface
