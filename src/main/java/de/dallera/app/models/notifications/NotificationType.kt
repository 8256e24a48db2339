/*
 * Holds a notification category's name, description, key and a mutable enabled flag.
 */
package de.dallera.app.models.notifications

data class NotificationType(
    val name: String,
    val description: String,
    val key: String,
    var enabled: Boolean,
)
