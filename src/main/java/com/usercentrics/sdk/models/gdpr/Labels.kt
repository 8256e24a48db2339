/*
 * Serializable pair of general and service label groups, both mutable after construction.
 */
package com.usercentrics.sdk.models.gdpr

import com.usercentrics.sdk.models.settings.GeneralLabels
import com.usercentrics.sdk.models.settings.ServiceLabels
import kotlinx.serialization.Serializable

@Serializable
data class Labels(var general: GeneralLabels, var service: ServiceLabels)
