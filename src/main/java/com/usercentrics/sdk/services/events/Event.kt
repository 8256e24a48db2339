/*
 * Groups a name, an optional consent type and per-service consent statuses.
 */
package com.usercentrics.sdk.services.events

import com.usercentrics.sdk.models.dataFacade.ConsentType

data class Event(
    val name: String,
    val type: ConsentType?,
    val services: List<ConsentStatusObject>
)
