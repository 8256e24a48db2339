/*
 * Takes the listener id as the param, removes it from the shared CmpApiModel.eventQueue and
 * answers synchronously with the Boolean that removal returns. Any param that is not an Int, null
 * included, throws and gets no response.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.command

import com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel

class RemoveEventListenerCommand(
    callback: (data: List<Any>) -> Unit,
    param: Any?,
    listenerId: Int?,
    onError: ((data: List<Any>) -> Unit)?
) : Command(callback, param, listenerId, onError) {
    override fun getResponse(onFinish: (data: CommandRespType) -> Unit) {
        if (param is Int) {
            val result = CmpApiModel.eventQueue.remove(param as Int)
            val responseType = CommandRespType.Boolean(result)
            onFinish(responseType)
        } else {
            throw Throwable("Invalid Parameter")
        }
    }
}
