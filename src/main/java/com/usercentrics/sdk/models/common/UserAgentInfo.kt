/*
 * Holds four client identifiers and joins them, after a Mobile prefix, into one slash-separated
 * header value.
 */
package com.usercentrics.sdk.models.common

data class UserAgentInfo(var platform: String, var osVersion: String, var sdkVersion: String, var appID: String) {
    fun toHeader(): String = "Mobile/$platform/$osVersion/$sdkVersion/$appID"
}
