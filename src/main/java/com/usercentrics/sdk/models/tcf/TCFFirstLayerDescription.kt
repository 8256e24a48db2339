/*
 * Mutable serializable text holder for a TCF first-layer description.
 */
package com.usercentrics.sdk.models.tcf

import kotlinx.serialization.Serializable

@Serializable
data class TCFFirstLayerDescription(
    var additionalInfo: String?,
    var default: String,
    var defaultDescription: String
) {
    /**
     * Reuses default as defaultDescription, so both start out equal.
     */
    constructor(additionalInfo: String?, default: String): this(additionalInfo, default, default)
}
