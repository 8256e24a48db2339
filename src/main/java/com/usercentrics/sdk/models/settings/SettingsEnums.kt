/*
 * Enums for consent status, data exchange, settings version and theme, plus the serializable set
 * of policy and opt-out links.
 */
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

enum class ConsentStatus {
    TRUE,
    FALSE
}

/**
 * Stored by ordinal in DataExchangeSetting.type.
 */
enum class DataExchangeType {
    /**
     * Ordinals are what is stored, so inserting or reordering constants changes what stored values
     * mean.
     */
    DATA_LAYER,
    WINDOW_EVENT
}

/**
 * Stored by ordinal in ExtendedSettings.showFirstLayerOnVersionChange.
 */
enum class SettingsVersion {
    MAJOR,
    MINOR,
    PATCH
}

enum class ThemeSettings {
    LIGHT,
    DARK
}

@Serializable
data class URLs(
    var cookiePolicy: String,
    var dataProcessingAgreement: String,
    var optOut: String,
    var privacyPolicy: String
)
