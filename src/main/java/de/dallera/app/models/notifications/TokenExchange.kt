/*
 * Holds an old and a new push token, both required and non-null.
 */
package de.dallera.app.models.notifications

data class TokenExchange(
    val oldPushToken: String,
    val newPushToken: String,
)
