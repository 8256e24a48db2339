package com.usercentrics.sdk.models.api

import kotlinx.serialization.Serializable

/**
 * Version parts named in showInitialViewForVersionChange.
 */
@Serializable(with = SettingsVersionSerializer::class)
enum class ApiSettingsVersion {
    MAJOR,
    MINOR,
    PATCH
}
