/*
 * Holds a callback, its parameter and an optional follow-up callback.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi

data class EventItem(
    var callback: (list: List<Any?>) -> Unit,
    var param: Any?,
    var next: ((list: List<Any?>) -> Unit)?
)
