/*
 * Holds a flat set of text strings, one property per key, which kotlinx.serialization decodes into
 * and encodes from by property name. Every property is a var, so any value can be replaced after
 * decoding.
 */
package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

/**
 * The generated serializer matches input keys to these property names exactly. Only
 * btnBannerReadMore and firstLayerTitle accept null. No property has a default value, so under
 * default decoder settings every key must be present, and a null for any other property fails
 * decoding.
 */
@Serializable
data class ApiLabels(
    var accepted: String,
    var btnAcceptAll: String,
    var btnBannerReadMore: String?,
    var btnDeny: String,
    var btnMore: String,
    var btnSave: String,
    var categories: String,
    var consentType: String,
    var cookiePolicyInfo: String,
    var cookiePolicyLinkText: String,
    var copy: String,
    var dataCollectedInfo: String,
    var dataCollectedList: String,
    var dataRecipientsList: String,
    var dataRecipientsListInfo: String,
    var dataPurposes: String,
    var dataPurposesInfo: String,
    var date: String,
    var decision: String,
    var denied: String,
    var descriptionOfService: String,
    var explicit: String,
    var firstLayerTitle: String?,
    var furtherInformationOptOut: String,
    var headerCenterSecondary: String,
    var headerCorner: String,
    var history: String,
    var historyDescription: String,
    var implicit: String,
    var imprintLinkText: String,
    var legalBasisList: String,
    var legalBasisInfo: String,
    var linkToDpaInfo: String,
    var locationOfProcessing: String,
    var optOut: String,
    var partnerPoweredByLinkText: String,
    var policyOf: String,
    var poweredBy: String,
    var privacyPolicyLinkText: String,
    var processingCompanyTitle: String,
    var retentionPeriod: String,
    var showMore: String,
    var technologiesUsed: String,
    var technologiesUsedInfo: String,
    var titleCenterSecondary: String,
    var titleCorner: String,
    var transferToThirdCountries: String
)
