/*
 * Holds one command call's arguments so CallResponder can queue and replay it once a TC model
 * exists.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi

data class APIArgs(
    var command: String,
    var version: Int,
    var callback: (list: List<Any?>) -> Unit,
    var params: List<Any?>
)
