/*
 * Pairs an optional push token with shipment IDs; both default to null or empty.
 */
package de.dallera.app.models.notifications

data class PushUnsubscription(
    val pushToken: String? = null,
    val shipmentIds: List<String> = listOf(),
)
