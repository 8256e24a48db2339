package com.usercentrics.sdk.services.settings

import com.usercentrics.sdk.models.api.ApiAggregatorService
import com.usercentrics.sdk.models.api.ApiBaseServiceInterface
import com.usercentrics.sdk.models.api.ApiCategory
import com.usercentrics.sdk.models.api.ApiService
import com.usercentrics.sdk.models.api.ApiSettings
import com.usercentrics.sdk.models.api.ApiStringToListProperties
import java.util.UUID

/**
 * Helpers the settings mappers use to turn the settings JSON and the aggregator templates into
 * the SDK's models.
 */

private const val FIRST_LAYER = 1
private const val SECOND_LAYER = 2

/**
 * The first layer is shown over a darkened background when an overlay with a darken value targets
 * layer 1.
 */
fun isFirstLayerOverlayEnabled(apiSettings: ApiSettings): Boolean =
    apiSettings.backgroundOverlay.any { it.darken > 0 && it.target.contains(FIRST_LAYER) }

fun isSecondLayerOverlayEnabled(apiSettings: ApiSettings): Boolean =
    apiSettings.backgroundOverlay.any { it.darken > 0 && it.target.contains(SECOND_LAYER) }

/**
 * Drops the consent templates the settings mark as deactivated.
 */
fun removeDeactivatedServices(apiSettings: ApiSettings): ApiSettings =
    apiSettings.copy(consentTemplates = apiSettings.consentTemplates.filter { !it.isDeactivated })

/**
 * A new random id, used as controller id (and per-service processor id) when none is known.
 */
fun generateIdentityId(): String = UUID.randomUUID().toString().replace("-", "")

/**
 * The aggregator entry for a template (same templateId and version, else same templateId). A
 * template the aggregator did not answer gives an entry with empty texts.
 */
fun findServicesFromAggregatorArray(
    apiService: ApiBaseServiceInterface,
    apiServices: List<ApiAggregatorService>
): ApiAggregatorService =
    apiServices.find { it.templateId == apiService.templateId && it.version == apiService.version }
        ?: apiServices.find { it.templateId == apiService.templateId }
        ?: ApiAggregatorService(
            templateId = apiService.templateId,
            version = apiService.version,
            dataPurposes = listOf(),
            language = "",
            legalGround = "",
            linkToDpa = "",
            locationOfProcessing = "",
            optOutUrl = "",
            policyOfProcessorUrl = "",
            processingCompany = ""
        )

/**
 * The template's own description wins; otherwise the aggregator's description of the service.
 */
fun resolveDescription(apiService: ApiBaseServiceInterface, apiAggregatorService: ApiAggregatorService): String {
    val own = apiService.description
    if (!own.isNullOrBlank()) return own
    val aggregated = apiAggregatorService.description
    if (!aggregated.isNullOrBlank()) return aggregated
    return apiAggregatorService.descriptionOfService
}

fun resolveStringToList(apiAggregatorService: ApiAggregatorService, property: ApiStringToListProperties): List<String> =
    when (property) {
        ApiStringToListProperties.DATA_COLLECTED_LIST -> apiAggregatorService.dataCollectedList
        ApiStringToListProperties.DATA_RECIPIENTS_LIST -> apiAggregatorService.dataRecipientsList
        ApiStringToListProperties.TECHNOLOGY_USED -> apiAggregatorService.technologyUsed
    }

fun resolveDataPurposesList(apiAggregatorService: ApiAggregatorService): List<String> =
    if (apiAggregatorService.dataPurposesList.isNotEmpty()) apiAggregatorService.dataPurposesList
    else apiAggregatorService.dataPurposes

fun resolveLegalBasisList(apiAggregatorService: ApiAggregatorService): List<String> =
    if (apiAggregatorService.legalBasisList.isNotEmpty()) apiAggregatorService.legalBasisList
    else listOf(apiAggregatorService.legalGround).filter { it.isNotBlank() }

/**
 * The service's display name: the data processor, else the first of the data processors.
 */
fun resolveDataProcessor(apiAggregatorService: ApiAggregatorService): String {
    val processor = apiAggregatorService.dataProcessor
    if (!processor.isNullOrBlank()) return processor
    return apiAggregatorService.dataProcessors?.firstOrNull() ?: ""
}

fun resolveProcessingCompanyName(apiAggregatorService: ApiAggregatorService): String =
    if (apiAggregatorService.nameOfProcessingCompany.isNotBlank()) apiAggregatorService.nameOfProcessingCompany
    else apiAggregatorService.processingCompany

fun resolveRetentionPeriodDescription(apiAggregatorService: ApiAggregatorService): String =
    if (apiAggregatorService.retentionPeriodDescription.isNotBlank()) apiAggregatorService.retentionPeriodDescription
    else apiAggregatorService.retentionPeriodList.joinToString(", ")

fun resolvePrivacyPolicyUrl(apiAggregatorService: ApiAggregatorService): String =
    if (apiAggregatorService.privacyPolicyURL.isNotBlank()) apiAggregatorService.privacyPolicyURL
    else apiAggregatorService.policyOfProcessorUrl

/**
 * Essential services are always on; others start with their template's default status.
 */
fun resolveStatus(apiService: ApiService, apiCategory: ApiCategory): Boolean =
    apiCategory.isEssential || apiService.defaultConsentStatus

fun resolveIsHidden(apiService: ApiService, apiCategory: ApiCategory): Boolean =
    apiService.isHidden || apiCategory.isHidden
