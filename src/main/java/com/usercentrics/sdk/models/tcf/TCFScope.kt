package com.usercentrics.sdk.models.tcf

import kotlinx.serialization.Serializable

/**
 * Whether the TC string is service specific or global.
 */
@Serializable
enum class TCFScope {
    GLOBAL,
    SERVICE
}
