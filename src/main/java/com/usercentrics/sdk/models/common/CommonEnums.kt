package com.usercentrics.sdk.models.common

/**
 * Which layer of the consent UI should be shown after initialisation.
 */
enum class InitialView {
    NONE,
    FIRST_LAYER,
    SECOND_LAYER
}

enum class UIVariant {
    DEFAULT,
    CCPA,
    TCF
}
