package tcf.core.model

/**
 * Values for the IABTCF_* keys of the IAB TCF in-app storage; a null field is not written.
 */
data class IABTCFKeys(
    val cmpSdkId: Int? = null,
    val cmpSdkVersion: Int? = null,
    val policyVersion: Int? = null,
    val gdprApplies: Int? = null,
    val publisherCC: String? = null,
    val purposeOneTreatment: Int? = null,
    val useNonStandardStacks: Int? = null,
    val tcString: String? = null,
    val vendorConsents: String? = null,
    val vendorLegitimateInterests: String? = null,
    val purposeConsents: String? = null,
    val purposeLegitimateInterests: String? = null,
    val specialFeaturesOptIns: String? = null,
    val publisherRestrictions: String? = null,
    val publisherConsent: String? = null,
    val publisherLegitimateInterests: String? = null,
    val publisherCustomPurposesConsents: String? = null,
    val publisherCustomPurposesLegitimateInterests: String? = null
)
