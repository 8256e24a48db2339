/*
 * Mutable holder for two integer CMP fields and an optional TC string.
 */
package com.usercentrics.sdk.services.tcf.interfaces

internal data class TCModelInitOptions(
    var cmpId: Int,
    var cmpVersion: Int,
    var tcString: String?
)
