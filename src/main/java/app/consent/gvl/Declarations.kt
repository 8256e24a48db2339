package app.consent.gvl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A collection of purposes, special purposes, features, special features and stacks.
 */
@Serializable
@SerialName("services.iabtcf.core.model.gvl.Declarations")
open class Declarations(
    open var purposes: Map<String, Purpose>?,
    open var specialPurposes: Map<String, Purpose>?,
    open var features: Map<String, Feature>?,
    open var specialFeatures: Map<String, Feature>?,
    open var stacks: Map<String, Stack>?
)
