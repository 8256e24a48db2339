/*
 * Maps command names to handlers that CallResponder runs for unknown commands or uses to override
 * built-in ones.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi

data class CustomCommands(var commands: Map<String, (list: List<Any?>) -> Unit>)
