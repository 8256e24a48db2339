/*
 * Mutable error value pairing a required message with an optional underlying Throwable.
 */
package com.usercentrics.sdk.models.common

data class UCError(var message: String, var cause: Throwable? = null)
