/*
 * Converts the API settings model into the SDK's settings models, with one helper per section of
 * the result. Most helpers read only ApiSettings. The service helpers also take the aggregator
 * service list, which mapBaseService searches for the entry matching each consent template and
 * uses as the source for nearly all service details. Data flows top-down: mapCategories builds one
 * Category per API category plus a trailing placeholder, each through mapServices. mapServices
 * filters consent templates by slug and hands each one to mapService, which calls mapBaseService
 * for the template and for each of its sub-consents. API enums and integer codes are translated
 * into ordinals of the SDK's own enums.
 */
package com.usercentrics.sdk.services.settings

import com.usercentrics.sdk.models.api.ApiAggregatorService
import com.usercentrics.sdk.models.api.ApiBaseService
import com.usercentrics.sdk.models.api.ApiBaseServiceInterface
import com.usercentrics.sdk.models.api.ApiCategory
import com.usercentrics.sdk.models.api.ApiDataExchangeSetting
import com.usercentrics.sdk.models.api.ApiDataExchangeType
import com.usercentrics.sdk.models.api.ApiService
import com.usercentrics.sdk.models.api.ApiSettings
import com.usercentrics.sdk.models.api.ApiSettingsVersion
import com.usercentrics.sdk.models.api.ApiStringToListProperties
import com.usercentrics.sdk.models.gdpr.Labels
import com.usercentrics.sdk.models.settings.BaseService
import com.usercentrics.sdk.models.settings.Category
import com.usercentrics.sdk.models.settings.Consent
import com.usercentrics.sdk.models.settings.Customization
import com.usercentrics.sdk.models.settings.CustomizationColor
import com.usercentrics.sdk.models.settings.CustomizationFont
import com.usercentrics.sdk.models.settings.DataDistribution
import com.usercentrics.sdk.models.settings.DataDistributionTitle
import com.usercentrics.sdk.models.settings.DataExchangeSetting
import com.usercentrics.sdk.models.settings.DataExchangeType
import com.usercentrics.sdk.models.settings.DescriptionTitle
import com.usercentrics.sdk.models.settings.GeneralLabels
import com.usercentrics.sdk.models.settings.Language
import com.usercentrics.sdk.models.settings.Link
import com.usercentrics.sdk.models.settings.Links
import com.usercentrics.sdk.models.settings.PoweredBy
import com.usercentrics.sdk.models.settings.ProcessingCompany
import com.usercentrics.sdk.models.settings.Service
import com.usercentrics.sdk.models.settings.ServiceLabels
import com.usercentrics.sdk.models.settings.SettingsVersion
import com.usercentrics.sdk.models.settings.ThemeSettings
import com.usercentrics.sdk.models.settings.URLs
import com.usercentrics.sdk.models.settings.URLsTitle

/**
 * @return COOKIE DESIGN SETTINGS
 * */

fun mapCustomization(apiSettings: ApiSettings): Customization {
    // A missing color or font falls back to a fixed primary color, an empty font family and size
    // 14, and the theme is always the LIGHT ordinal whatever the API sends.
    return Customization(
        color = CustomizationColor(
            primary = apiSettings.customization.color?.primary ?: "#0045A5"
        ),
        font = CustomizationFont(
            family = apiSettings.customization.font?.family ?: "",
            size = apiSettings.customization.font?.size ?: 14
        ),
        theme = ThemeSettings.LIGHT.ordinal,
        logoUrl = apiSettings.customization.logoUrl
    )
}

/**
 * @return DATA EXCHANGE SETTINGS
 * */

fun mapDataExchangeSettings(
    apiDataExchangeSettings: List<ApiDataExchangeSetting>
): List<DataExchangeSetting> {
    val destinationList: MutableList<DataExchangeSetting> = mutableListOf()
    for (setting in apiDataExchangeSettings) {
        // Each entry's integer code is matched against ApiDataExchangeType.i and re-encoded as the
        // ordinal of the SDK's DataExchangeType. An entry with any other code matches neither
        // branch and is dropped, so the result can be shorter than the input, though it keeps the
        // input order.
        when (setting.type) {
            ApiDataExchangeType.DATA_LAYER.i -> {
                destinationList.add(
                    DataExchangeSetting(
                        names = setting.names,
                        type = DataExchangeType.DATA_LAYER.ordinal
                    )
                )
            }
            ApiDataExchangeType.WINDOW_EVENT.i -> {
                destinationList.add(
                    DataExchangeSetting(
                        names = setting.names,
                        type = DataExchangeType.WINDOW_EVENT.ordinal
                    )
                )
            }
        }
    }
    return destinationList
}

/**
 * @return LANGUAGE SETTINGS
 * */

fun mapLanguage(apiSettings: ApiSettings): Language {
    // The values are passed through unchanged; mapBaseService builds its own Language instead,
    // with isSelectorEnabled left null.
    return Language(
        available = apiSettings.languagesAvailable,
        isSelectorEnabled = apiSettings.showLanguageDropdown,
        selected = apiSettings.language
    )
}

/**
 * @return BASE SERVICE
 * */

fun mapBaseService(
    apiService: ApiBaseServiceInterface,
    apiServices: List<ApiAggregatorService>
): BaseService {
    // The aggregator entry found for this template supplies almost every field below; only id and
    // version are read from apiService itself, and description draws on both.
    val apiBaseService = findServicesFromAggregatorArray(apiService, apiServices)
    val description = resolveDescription(
        apiService = apiService,
        apiAggregatorService = apiBaseService
    )

    // The same resolveStringToList helper fills three list fields, which are told apart only by
    // the ApiStringToListProperties value passed in.
    return BaseService(
        dataCollected = resolveStringToList(apiBaseService, ApiStringToListProperties.DATA_COLLECTED_LIST),
        dataDistribution = DataDistribution(
            processingLocation = apiBaseService.locationOfProcessing,
            thirdPartyCountries = apiBaseService.thirdCountryTransfer
        ),
        dataPurposes = resolveDataPurposesList(apiBaseService),
        dataRecipients = resolveStringToList(apiBaseService, ApiStringToListProperties.DATA_RECIPIENTS_LIST),
        description = description,
        id = apiService.templateId,
        language = Language(
            available = apiBaseService.languagesAvailable,
            isSelectorEnabled = null,
            selected = apiBaseService.language
        ),
        legalBasis = resolveLegalBasisList(apiBaseService),
        name = resolveDataProcessor(apiBaseService),
        processingCompany = ProcessingCompany(
            address = apiBaseService.addressOfProcessingCompany,
            dataProtectionOfficer = apiBaseService.dataProtectionOfficer,
            name = resolveProcessingCompanyName(apiBaseService)
        ),
        retentionPeriodDescription = resolveRetentionPeriodDescription(apiBaseService),
        technologiesUsed = resolveStringToList(apiBaseService, ApiStringToListProperties.TECHNOLOGY_USED),
        urls = URLs(
            cookiePolicy = apiBaseService.cookiePolicyURL,
            dataProcessingAgreement = apiBaseService.linkToDpa,
            optOut = apiBaseService.optOutUrl,
            privacyPolicy = resolvePrivacyPolicyUrl(apiBaseService)
        ),
        version = apiService.version
    )
}

/**
 * @return LINKS SETTINGS
 * */

fun mapLinks(apiSettings: ApiSettings): Links {
    // Each link pairs a label from apiSettings.labels with the matching URL from apiSettings, and
    // both are copied as they are.
    return Links(
        cookiePolicy = Link(
            label = apiSettings.labels.cookiePolicyLinkText,
            url = apiSettings.cookiePolicyURL
        ),
        imprint = Link(
            label = apiSettings.labels.imprintLinkText,
            url = apiSettings.imprintUrl
        ),
        privacyPolicy = Link(
            label = apiSettings.labels.privacyPolicyLinkText,
            url = apiSettings.privacyPolicyUrl
        )
    )
}

/**
 * @return POWERED_BY SETTINGS
 * */

fun mapPoweredBy(apiSettings: ApiSettings): PoweredBy {
    // Only the enabled flag, the partner URL and the partner URL label come from the settings; the
    // main label, URL and URL label are fixed values.
    return PoweredBy(
        isEnabled = apiSettings.enablePoweredBy,
        label = "Powered by",
        partnerUrl = apiSettings.partnerPoweredByUrl,
        partnerUrlLabel = apiSettings.labels.partnerPoweredByLinkText,
        url = "https://www.usercentrics.com/",
        urlLabel = "Usercentrics Consent Management"
    )
}

/**
 * @return CATEGORIES
 * */

fun mapService(
    apiService: ApiService,
    apiServices: List<ApiAggregatorService>,
    apiCategory: ApiCategory
): Service {

    // Service repeats every BaseService field and adds consent state, visibility and category
    // data; resolveStatus and resolveIsHidden both see the template and its category.
    val baseService = mapBaseService(apiService, apiServices)

    // The consent history always starts empty, and processorId comes from a separate
    // generateIdentityId call for every service mapped. Sub-consents are mapped with the same
    // aggregator list as plain BaseService objects without consent state.
    return Service(
        consent = Consent(
            history = listOf(),
            status = resolveStatus(
                apiService, apiCategory
            )
        ),
        isEssential = apiCategory.isEssential,
        isHidden = resolveIsHidden(apiService, apiCategory),
        processorId = generateIdentityId(),
        dataCollected = baseService.dataCollected,
        dataDistribution = baseService.dataDistribution,
        dataPurposes = baseService.dataPurposes,
        dataRecipients = baseService.dataRecipients,
        description = baseService.description,
        id = baseService.id,
        language = baseService.language,
        legalBasis = baseService.legalBasis,
        name = baseService.name,
        processingCompany = baseService.processingCompany,
        retentionPeriodDescription = baseService.retentionPeriodDescription,
        technologiesUsed = baseService.technologiesUsed,
        urls = baseService.urls,
        version = baseService.version,
        categorySlug = apiService.categorySlug,
        subServices = mapSubServices(apiService.subConsents, apiServices)
    )
}

fun mapServices(
    apiSettings: ApiSettings,
    apiServices: List<ApiAggregatorService>,
    apiCategory: ApiCategory
): List<Service> {
    val services = mutableListOf<Service>()
    // All consent templates are scanned for each category, keeping their order. A template is
    // included only when its categorySlug equals the category's exactly, so a template whose slug
    // matches no category and not the placeholder either ends up in no category. With c categories
    // and t templates, one mapCategories call makes c × t comparisons.
    for (service in apiSettings.consentTemplates) {
        if (service.categorySlug == apiCategory.categorySlug) {
            services.add(mapService(service, apiServices, apiCategory))
        }
    }
    return services
}

fun mapSubServices(
    apiSubServices: List<ApiBaseService>,
    apiServices: List<ApiAggregatorService>
): List<BaseService> {
    // Produces one BaseService per sub-consent, in input order; an empty list gives an empty
    // result.
    val subServices = mutableListOf<BaseService>()
    for (subService in apiSubServices) {
        subServices.add(mapBaseService(subService, apiServices))
    }
    return subServices
}

fun mapCategories(apiSettings: ApiSettings, apiServices: List<ApiAggregatorService>): List<Category> {
    // The placeholder category collects templates whose categorySlug equals its own slug field,
    // and it goes through the same mapServices path as the real categories.
    val notCategorized = ApiCategory("none", "", false, true, "")

    val defaultCategory = Category(
        description = notCategorized.description,
        isEssential = notCategorized.isEssential,
        isHidden = notCategorized.isHidden,
        label = notCategorized.label,
        services = mapServices(apiSettings, apiServices, notCategorized),
        slug = "none"
    )

    // For example, two API categories produce a list of three: the two in API order, followed by
    // the placeholder with slug "none" at the end.
    val mappedCategories = apiSettings.categories.map {
        Category(
            description = it.description,
            isEssential = it.isEssential,
            isHidden = it.isHidden,
            label = it.label,
            services = mapServices(apiSettings, apiServices, it),
            slug = it.categorySlug
        )
    }.toMutableList()
    mappedCategories.add(defaultCategory)
    return mappedCategories
}

/**
 * @return SHOW FIRST LAYER VERSION
 * */

fun mapShowFirstLayerOnVersionChange(showInitialViewForVersionChange: List<String>): List<Int> {
    // Each entry is compared case-sensitively with the lower-cased enum name, and the output holds
    // one Int per input string. For ["major", "patch", "Minor"] it yields [MAJOR.ordinal,
    // PATCH.ordinal, -1], because "Minor" matches none of the names and takes the -1 fallback.
    return showInitialViewForVersionChange.map {
        when (it) {
            ApiSettingsVersion.MAJOR.name.toLowerCase() -> {
                SettingsVersion.MAJOR.ordinal
            }
            ApiSettingsVersion.MINOR.name.toLowerCase() -> {
                SettingsVersion.MINOR.ordinal
            }
            ApiSettingsVersion.PATCH.name.toLowerCase() -> {
                SettingsVersion.PATCH.ordinal
            }
            else -> -1
        }
    }
}

/**
 * @return UI LABELS
 * */

fun mapUILabels(apiSettings: ApiSettings): Labels {
    // Most labels come straight from apiSettings.labels. The controller and processor ID labels
    // are fixed English text, and a missing read-more label becomes an empty string.
    return Labels(
        GeneralLabels(
            consentGiven = apiSettings.labels.accepted,
            consentNotGiven = apiSettings.labels.denied,
            consentType = apiSettings.labels.consentType,
            controllerId = "Controller ID",
            copy = apiSettings.labels.copy,
            date = apiSettings.labels.date,
            decision = apiSettings.labels.decision,
            explicit = apiSettings.labels.explicit,
            implicit = apiSettings.labels.implicit,
            processorId = "Processor ID",
            showMore = apiSettings.labels.showMore,
            readMore = apiSettings.labels.btnBannerReadMore ?: ""
        ),
        ServiceLabels(
            dataCollected = DescriptionTitle(
                description = apiSettings.labels.dataCollectedInfo,
                title = apiSettings.labels.dataCollectedList
            ),
            dataDistribution = DataDistributionTitle(
                processingLocationTitle = apiSettings.labels.locationOfProcessing,
                thirdPartyCountriesTitle = apiSettings.labels.transferToThirdCountries
            ),
            dataPurposes = DescriptionTitle(
                description = apiSettings.labels.dataPurposesInfo,
                title = apiSettings.labels.dataPurposes
            ),
            dataRecipientsTitle = apiSettings.labels.dataRecipientsList,
            descriptionTitle = apiSettings.labels.descriptionOfService,
            history = DescriptionTitle(
                description = apiSettings.labels.historyDescription,
                title = apiSettings.labels.history
            ),
            legalBasis = DescriptionTitle(
                description = apiSettings.labels.legalBasisInfo,
                title = apiSettings.labels.legalBasisList
            ),
            processingCompanyTitle = apiSettings.labels.processingCompanyTitle,
            retentionPeriodTitle = apiSettings.labels.retentionPeriod,
            technologiesUsed = DescriptionTitle(
                description = apiSettings.labels.technologiesUsedInfo,
                title = apiSettings.labels.technologiesUsed
            ),
            urls = URLsTitle(
                cookiePolicyTitle = apiSettings.labels.cookiePolicyInfo,
                dataProcessingAgreementTitle = apiSettings.labels.linkToDpaInfo,
                optOutTitle = apiSettings.labels.optOut,
                privacyPolicyTitle = apiSettings.labels.policyOf
            )
        )
    )
}
