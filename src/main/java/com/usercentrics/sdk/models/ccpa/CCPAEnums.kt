package com.usercentrics.sdk.models.ccpa

import kotlinx.serialization.Serializable

/**
 * Where the CCPA banner applies: anywhere in the US, or only in California.
 */
@Serializable
enum class CCPARegion {
    US,
    US_CA_ONLY
}

@Serializable
enum class FirstLayerVariant {
    BANNER,
    WALL
}

@Serializable
enum class SecondLayerVariant {
    CENTER,
    SIDE
}
