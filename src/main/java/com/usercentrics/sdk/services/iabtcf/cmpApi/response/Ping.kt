/*
 * Captures CMP state from CmpApiModel into a ping response at construction: the loaded flag, CMP
 * and display status, the API version as text, and the vendor list version of the current TCModel.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.response

import com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel
import com.usercentrics.sdk.services.iabtcf.cmpApi.CmpStatus
import com.usercentrics.sdk.services.iabtcf.cmpApi.DisplayStatus
import com.usercentrics.sdk.services.iabtcf.core.StringOrNumber

internal class Ping: Response() {
    var cmpLoaded: Boolean = true
    var cmpStatus: CmpStatus = CmpApiModel.cmpStatus
    var displayStatus: DisplayStatus = CmpApiModel.displayStatus
    var apiVersion: String = CmpApiModel.apiVersion.toString()
    /**
     * Stays 0 when there is no TCModel or when its vendorListVersion is null.
     */
    var gvlVersion: Int = 0

    init {
        CmpApiModel.tcModel?.let {
            when(val version = it.vendorListVersion) {
                null -> {
                }
                is StringOrNumber.Int -> {
                    gvlVersion += version.value
                }
                else -> {
                    // Any version that is not the Int variant is cast to the String variant and
                    // parsed, so a non-numeric string makes toInt throw NumberFormatException.
                    gvlVersion += (version as StringOrNumber.String).value.toInt()
                }
            }
        }
    }

}
