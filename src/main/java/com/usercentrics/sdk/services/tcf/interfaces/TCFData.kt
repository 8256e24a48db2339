/*
 * Serializable models for the TCF consent screen and for the choices the user makes there.
 * Purposes, special features, features and special purposes extend BasePurpose, each overriding
 * its id, name and both descriptions as constructor properties. Stacks and vendors point to these
 * entries by id, either as plain Int lists or as IdAndName pairs. Consent fields are nullable vars
 * that can be updated in place, while the decision classes are immutable and pair an id with the
 * chosen values.
 */
package com.usercentrics.sdk.services.tcf.interfaces

import kotlinx.serialization.Serializable

/**
 * What the TCF UI shows: the vendor list's purposes, features, stacks and vendors with the user's
 * current choices.
 */
@Serializable
data class TCFData(
    val features: List<TCFFeature>,
    val purposes: List<TCFPurpose>,
    val specialFeatures: List<TCFSpecialFeature>,
    val specialPurposes: List<TCFSpecialPurpose>,
    val stacks: List<TCFStack>,
    val vendors: List<TCFVendor>
)

/**
 * Besides TCFVendor, this is the only type here with both a consent and a legitimate-interest
 * consent. Those two are var and may be null, while the toggle flag and stack fields are fixed at
 * construction.
 */
@Serializable
data class TCFPurpose(
    override var description: String,
    override var descriptionLegal: String,
    override var id: Int,
    override var name: String,
    var consent: Boolean?,
    val isPartOfASelectedStack: Boolean,
    var legitimateInterestConsent: Boolean?,
    val showLegitimateInterestToggle: Boolean,
    val stackId: Int?
) : BasePurpose()

/**
 * Same shape as TCFPurpose but with consent only, so there is no legitimate-interest field or
 * toggle.
 */
@Serializable
data class TCFSpecialFeature(
    override var description: String,
    override var descriptionLegal: String,
    override var id: Int,
    override var name: String,
    var consent: Boolean?,
    val isPartOfASelectedStack: Boolean,
    val stackId: Int?
) : BasePurpose()

/**
 * Carries only the four inherited text and id fields and no consent state.
 */
@Serializable
data class TCFFeature(
    override var description: String,
    override var descriptionLegal: String,
    override var id: Int,
    override var name: String
) : BasePurpose()

/**
 * Shaped like TCFFeature but a separate class, so the two kinds stay apart in TCFData and in
 * polymorphic serialization.
 */
@Serializable
data class TCFSpecialPurpose(
    override var description: String,
    override var descriptionLegal: String,
    override var id: Int,
    override var name: String
) : BasePurpose()

/**
 * Not a BasePurpose and has no legal description. Its members are listed as bare ids, so names
 * come from TCFData's lists.
 */
@Serializable
data class TCFStack(
    val description: String,
    val id: Int,
    val name: String,
    val purposeIds: List<Int>,
    val specialFeatureIds: List<Int>
)

/**
 * Pairs an id with its display name, so a vendor's lists can be shown without a lookup.
 */
@Serializable
data class IdAndName(
    val id: Int,
    val name: String
)

/**
 * Both consent values are var and nullable. Each purpose and feature list holds IdAndName pairs
 * rather than full objects.
 */
@Serializable
data class TCFVendor(
    var consent: Boolean?,
    val features: List<IdAndName>,
    val flexiblePurposes: List<IdAndName>,
    val id: Int,
    var legitimateInterestConsent: Boolean?,
    val legitimateInterestPurposes: List<IdAndName>,
    val name: String,
    val policyUrl: String,
    val purposes: List<IdAndName>,
    val specialFeatures: List<IdAndName>,
    val specialPurposes: List<IdAndName>,
    val showConsentToggle: Boolean,
    val showLegitimateInterestConsentToggle: Boolean
)

/**
 * The user's TCF choices as the UI hands them over.
 */
@Serializable
data class TCFUserDecisions(
    val purposes: List<TCFUserDecisionOnPurpose>?,
    val specialFeatures: List<TCFUserDecisionOnSpecialFeature>?,
    val vendors: List<TCFUserDecisionOnVendor>?
)

/**
 * One entry per purpose id. Either consent value may be null.
 */
@Serializable
data class TCFUserDecisionOnPurpose(
    val id: Int,
    val consent: Boolean?,
    val legitimateInterestConsent: Boolean?
)

/**
 * Only consent applies to a special feature, so there is no legitimate-interest value.
 */
@Serializable
data class TCFUserDecisionOnSpecialFeature(
    val id: Int,
    val consent: Boolean?
)

/**
 * Same fields as the purpose decision, keyed by vendor id.
 */
@Serializable
data class TCFUserDecisionOnVendor(
    val id: Int,
    val consent: Boolean?,
    val legitimateInterestConsent: Boolean?
)
