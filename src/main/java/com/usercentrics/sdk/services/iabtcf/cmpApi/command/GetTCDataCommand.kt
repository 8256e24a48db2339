/*
 * Checks the optional param, then answers synchronously with a TCData made from the param as an
 * Int list and the listenerId. An invalid param throws before onFinish runs, so no response
 * reaches it.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.command

import com.usercentrics.sdk.services.iabtcf.cmpApi.response.TCData

open class GetTCDataCommand(
    callback: (data: List<Any>) -> Unit,
    param: Any?,
    listenerId: Int?,
    onError: ((data: List<Any>) -> Unit)?
) : Command(callback, param, listenerId, onError) {
    @Throws(Throwable::class)
    override fun getResponse(onFinish: (data: CommandRespType) -> Unit) {
        throwIfParamInvalid()
        @Suppress("UNCHECKED_CAST")
        val responseType = CommandRespType.Response(TCData(param as List<Int>?, listenerId))
        onFinish(responseType)
    }

    // A non-null param must be a list holding at least one Int.
    fun throwIfParamInvalid() {
        param?.let {
            // For example, listOf(3, "x") passes because one Int is enough, while emptyList() or
            // "3" throws.
            if (it !is List<*> || it.none { item -> item is Int }) {
                throw Throwable("Invalid Parameter")
            }
        }
    }
}
