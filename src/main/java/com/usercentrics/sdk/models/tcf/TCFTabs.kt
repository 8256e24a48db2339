/*
 * Holds two mutable, non-null Label values, for purposes and for vendors.
 */
package com.usercentrics.sdk.models.tcf

import com.usercentrics.sdk.models.settings.Label
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so both must be present when deserializing.
 */
@Serializable
data class TCFTabs (
    var purposes: Label,
    var vendors: Label
)
