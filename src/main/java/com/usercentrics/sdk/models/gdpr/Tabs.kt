/*
 * Pairs a categories button and a services button in one serializable model.
 */
package com.usercentrics.sdk.models.gdpr

import com.usercentrics.sdk.models.settings.Button
import kotlinx.serialization.Serializable

@Serializable
data class Tabs(
    var categories: Button,
    var services: Button
)
