package com.usercentrics.sdk.models.dataFacade

import kotlinx.serialization.Serializable

/**
 * Whether the user chose (EXPLICIT) or the SDK decided for them (IMPLICIT); text is the wire value.
 */
@Serializable
enum class ConsentType(val text: String) {
    EXPLICIT("explicit"),
    IMPLICIT("implicit")
}
