/*
 * Bundles an optional partner ID and push token with preference strings and shipment IDs; the OS
 * defaults to "ANDROID".
 */
package de.dallera.app.models.notifications

data class PushSubscription(
    val os: String = "ANDROID",
    val partnerId: String? = null,
    val pushToken: String? = null,
    val notificationPreferences: MutableList<String> = mutableListOf(),
    val shipmentIds: List<String> = listOf(),
)
