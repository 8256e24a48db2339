/*
 * Fallback warnings for the settings language; text holds the message for each fallback.
 */
package com.usercentrics.sdk.models.language

enum class WarningMessages(val text: String) {
    DEFAULT_DEVICE_LANGUAGE("The settings are not available in the selected language, the device language is used instead."),
    DEFAULT_SDK_LANGUAGE("Neither the selected nor the device language is available, English is used instead.")
}
