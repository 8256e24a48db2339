/*
 * Looks up a TCF command by its name label and keeps one instance of each of the six commands for
 * reuse. The first lookup of a name that carries a callback builds that command from the call's
 * callback, param, listenerId and onError, and stores it in the matching field. Every later lookup
 * of that name returns the stored object and drops its own arguments. Only the vendor-list command
 * is given the JsonHttpClient.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.command

import com.usercentrics.sdk.services.iabtcf.core.JsonHttpClient

internal class CommandMap(private val jsonHttpClient: JsonHttpClient) {
    var ping: PingCommand? = null
    var tcData: GetTCDataCommand? = null
    var inAppTCData: GetInAppTCDataCommand? = null
    var vendorList: GetVendorListCommand? = null
    var addEventListener: AddEventListenerCommand? = null
    var removeEventListener: RemoveEventListenerCommand? = null

    fun getCommand(
        commandName: String,
        callback: ((List<Any>) -> Unit)? = null,
        param: Any? = null,
        listenerId: Int? = null,
        onError: ((List<Any>) -> Unit)? = null
    ): Command? {
        // Names that match none of the six labels fall through to null.
        return when (commandName) {
            TCFCommand.PING.label -> {
                // Without a callback nothing is built, so a first lookup of PING with callback
                // null returns null. The same check guards every branch.
                if (ping == null && callback != null) {
                    ping = PingCommand(callback, param, listenerId, onError)
                }
                ping
            }
            TCFCommand.GET_TC_DATA.label -> {
                if (tcData == null && callback != null) {
                    tcData = GetTCDataCommand(callback, param, listenerId, onError)
                }
                tcData
            }
            TCFCommand.GET_IN_APP_TC_DATA.label -> {
                if (inAppTCData == null && callback != null) {
                    inAppTCData = GetInAppTCDataCommand(callback, param, listenerId, onError)
                }
                inAppTCData
            }
            TCFCommand.GET_VENDOR_LIST.label -> {
                if (vendorList == null && callback != null) {
                    vendorList = GetVendorListCommand(callback, param, listenerId, onError, jsonHttpClient)
                }
                vendorList
            }
            TCFCommand.ADD_EVENT_LISTENER.label -> {
                if (addEventListener == null && callback != null) {
                    addEventListener = AddEventListenerCommand(callback, param, listenerId, onError)
                }
                addEventListener
            }
            TCFCommand.REMOVE_EVENT_LISTENER.label -> {
                if (removeEventListener == null && callback != null) {
                    removeEventListener = RemoveEventListenerCommand(callback, param, listenerId, onError)
                }
                removeEventListener
            }
            else -> null
        }
    }
}
