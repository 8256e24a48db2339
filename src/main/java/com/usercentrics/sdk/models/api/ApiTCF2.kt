/*
 * Holds TCF 2 settings decoded through kotlinx.serialization: labels for buttons, tabs, toggles
 * and layers, CMP identifiers, GDPR and purpose-one flags, a scope, and the selected vendor and
 * stack IDs.
 */
package com.usercentrics.sdk.models.api

import com.usercentrics.sdk.models.tcf.TCFScope
import kotlinx.serialization.Serializable

/**
 * Under default decoder settings, only appLayerNoteResurface and changedPurposes, which have
 * defaults, may be absent from the input. Every other property must be present, and nullable ones
 * such as cmpId accept an explicit null.
 */
@Serializable
data class ApiTCF2 (
    var appLayerNoteResurface: String? = null,
    var buttonsAcceptAllLabel: String,
    var buttonsDenyAllLabel: String,
    var buttonsDenyAllIsEnabled: Boolean,
    var buttonsSaveLabel: String,
    var cmpId: Int?,
    var cmpVersion: Int?,
    var changedPurposes: ApiTCF2ChangedPurposes? = null,
    var consensuDomain: String?,
    var consensuScriptPath: String?,
    var firstLayerAdditionalInfo: String?,
    var firstLayerDescription: String,
    var firstLayerHideToggles: Boolean,
    var firstLayerTitle: String,
    var gdprApplies: Boolean,
    var labelsDisclaimer: String,
    var labelsFeatures: String,
    var labelsIabVendors: String,
    var labelsNonIabPurposes: String,
    var labelsNonIabVendors: String,
    var labelsPurposes: String,
    var linksManageSettingsLabel: String,
    var linksVendorListLinkLabel: String,
    var publisherCountryCode: String,
    var purposeOneTreatment: Boolean,
    var secondLayerDescription: String,
    var secondLayerTitle: String,
    var selectedVendorIds: List<Int>,
    var selectedStacks: List<Int>,
    var scope: TCFScope,
    var tabsPurposeLabel: String,
    var tabsVendorsLabel: String,
    var togglesConsentToggleLabel: String,
    var togglesLegIntToggleLabel: String,
    var togglesSpecialFeaturesToggleOff: String,
    var togglesSpecialFeaturesToggleOn: String,
)
