/*
 * Answers the in-app TC data request like its parent: the same param check runs first and can
 * throw, then the Int list is wrapped in InAppTCData, without the listenerId, and returned
 * synchronously.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.command

import com.usercentrics.sdk.services.iabtcf.cmpApi.response.InAppTCData

class GetInAppTCDataCommand(
    callback: (data: List<Any>) -> Unit,
    param: Any?,
    listenerId: Int?,
    onError: ((data: List<Any>) -> Unit)?
) : GetTCDataCommand(callback, param, listenerId, onError) {
    override fun getResponse(onFinish: (data: CommandRespType) -> Unit) {
        throwIfParamInvalid()
        @Suppress("UNCHECKED_CAST")
        val responseType = CommandRespType.Response(InAppTCData(param as List<Int>?))
        onFinish(responseType)
    }
}
