/*
 * Holds CCPA settings as one serializable data class: button labels, first- and second-layer
 * titles, descriptions and variants, region, and reshow options.
 */
package com.usercentrics.sdk.models.api

import com.usercentrics.sdk.models.ccpa.CCPARegion
import com.usercentrics.sdk.models.ccpa.FirstLayerVariant
import com.usercentrics.sdk.models.ccpa.SecondLayerVariant
import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization decoding throws when any field is missing
 * from the input. Every property is a var, so values can be changed after decoding.
 */
@Serializable
data class ApiCCPA(
    var btnMoreInfo: String,
    var btnSave: String,
    var iabAgreementExists: Boolean,
    var isActive: Boolean,
    var firstLayerHideLanguageSwitch: Boolean,
    var firstLayerDescription: String,
    var firstLayerMobileDescription: String,
    var firstLayerMobileDescriptionIsActive: Boolean,
    var firstLayerTitle: String,
    var firstLayerVariant: FirstLayerVariant,
    var optOutNoticeLabel: String,
    var region: CCPARegion,
    var reshowAfterDays: Int,
    var reshowCMP: Boolean,
    var secondLayerDescription: String,
    var secondLayerHideLanguageSwitch: Boolean,
    var secondLayerTitle: String,
    var secondLayerVariant: SecondLayerVariant,
    var showOnPageLoad: Boolean
)
