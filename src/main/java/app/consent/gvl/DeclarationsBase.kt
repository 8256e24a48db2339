package app.consent.gvl

/**
 * The declarations of a whole vendor list: the text sections of [Declarations] plus the list's
 * versions, its date and its vendors.
 */
open class DeclarationsBase(
    open var lastUpdated: String? = null,
    open var gvlSpecificationVersion: Int? = null,
    open var vendorListVersion: Int? = null,
    open var tcfPolicyVersion: Int? = null,
    open var vendors: Map<String, RestrictionEntry>? = null,
    purposes: Map<String, Purpose>? = null,
    features: Map<String, Feature>? = null,
    specialFeatures: Map<String, Feature>? = null,
    specialPurposes: Map<String, Purpose>? = null,
    stacks: Map<String, Stack>? = null
) : Declarations(purposes, specialPurposes, features, specialFeatures, stacks)
