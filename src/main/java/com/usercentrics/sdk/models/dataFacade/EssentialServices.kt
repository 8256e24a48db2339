/*
 * Holds two separate lists of Service objects, one merged and one updated.
 */
package com.usercentrics.sdk.models.dataFacade

import com.usercentrics.sdk.models.settings.Service

internal data class EssentialServices (
    val mergedEssentialServices: List<Service>,
    val updatedEssentialServices: List<Service>
)
