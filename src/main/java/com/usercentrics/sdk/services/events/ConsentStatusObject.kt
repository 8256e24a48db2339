/*
 * Holds a name paired with a consent status that may be null.
 */
package com.usercentrics.sdk.services.events

data class ConsentStatusObject(
    val name: String,
    val status: Boolean?,
)
