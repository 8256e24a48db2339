/*
 * Splits results into successful deletions and failures; either list may be null.
 */
package de.dallera.app.models.notifications

data class UnsubscriptionResponse(
    val successfullyDeleted: List<String>?,
    val failures: List<String>?,
)
