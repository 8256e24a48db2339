/*
 * Public serializable record of three version strings for application, service and settings.
 */
package com.usercentrics.sdk.models.dataFacade

import kotlinx.serialization.Serializable

@Serializable
data class Versions (
    val application: String,
    val service: String,
    val settings: String
)
