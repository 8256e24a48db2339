/*
 * Holds one settings payload as a mutable data class that kotlinx.serialization can encode and
 * decode, nesting other Api types for categories, services, labels, customization and TCF2.
 */
package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

/**
 * By default, decoding fails when a property without a default value is missing from the input.
 * Only ccpa, imprintUrl and cookiePolicyURL have defaults, so only they may be omitted.
 */
@Serializable
@SuppressWarnings("LongParameterList")
data class ApiSettings(
    var backgroundOverlay: List<ApiBackgroundOverlay>,
    var bannerMessage: String,
    var bannerMobileDescription: String?,
    var bannerMobileDescriptionIsActive: Boolean,
    var btnDenyIsVisible: Boolean,
    var btnMoreInfoActionSelection: Int,
    var btnMoreInfoIsVisible: Boolean,
    var categories: List<ApiCategory>,
    var ccpa: ApiCCPA? = null,
    var consentTemplates: List<ApiService>,
    var dataExchangeOnPage: List<ApiDataExchangeSetting>,
    var displayOnlyForEU: Boolean,
    var enablePoweredBy: Boolean,
    var imprintUrl: String? = "",
    var labels: ApiLabels,
    var language: String,
    var languagesAvailable: List<String>,
    var moreInfoButtonUrl: String?,
    var partnerPoweredByUrl: String?,
    var privacyButtonIsVisible: Boolean,
    var privacyPolicyUrl: String?,
    var settingsId: String,
    var showInitialViewForVersionChange: List<String>,
    var showLanguageDropdown: Boolean,
    var cookiePolicyURL: String? = null,
    var customization: ApiCustomization,
    var tcf2: ApiTCF2,
    var tcf2Enabled: Boolean,
    var version: String
)
