/*
 * Pairs a fixed service id with a mutable Boolean status.
 */
package com.usercentrics.sdk.models.common

data class UserDecision(val serviceId: String, var status: Boolean)
