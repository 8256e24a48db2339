package com.usercentrics.sdk.services.iabtcf.cmpApi

import com.usercentrics.sdk.services.deviceStorage.DeviceStorage
import com.usercentrics.sdk.services.iabtcf.cmpApi.command.CommandMap
import com.usercentrics.sdk.services.iabtcf.cmpApi.command.TCFCommand
import com.usercentrics.sdk.services.iabtcf.core.JsonHttpClient

/**
 * Answers CMP API commands and holds back most of them until CmpApiModel has a TC model.
 */
internal class CallResponder(
    private val customCommands: CustomCommands?,
    storage: DeviceStorage,
    jsonHttpClient: JsonHttpClient
) {

    private val storageInstance: DeviceStorage = storage

    private val commandMap: CommandMap = CommandMap(
        jsonHttpClient
    )

    private var callQueue: MutableList<APIArgs> = mutableListOf()

    /**
     * callQueue was just created empty, so this replays nothing at construction.
     */
    init {
        // Process any queued calls
        this.purgeQueuedCalls()
    }

    private fun isBuiltInCommand(command: String) = commandMap.getCommand(command) != null
    /**
     * A command is custom only when its name has an entry in the map.
     */
    private fun isCustomCommand(command: String) = customCommands != null && customCommands.commands[command] is Function<*>

    /**
     * An unsupported version or an unknown command gets (null, false). A disabled API never calls
     * back. A custom-only command gets params without the callback. Ping runs at once. Everything
     * else waits for a TC model.
     */
    fun apiCall(
        commandName: String,
        version: Int,
        callback: (list: List<Any?>) -> Unit,
        params: List<Any?>
    ) {

        // return an error if CMP does not support requested command version
        if (SupportedVersions.has(ValidType.Int(version))) {
            if (callback !is Function<*>) {
                throw Throwable("invalid callback function")
            }
            // Unlike the error paths, the callback is never invoked while disabled.
            if (CmpApiModel.disabled) {
                return
            }
            // if command is not built-in or a valid custom command return error
            else if (!isCustomCommand(commandName) && !isBuiltInCommand(commandName)) {
                callback(listOf(null, false))
                return
            } else {
                // if using a custom command and it's not overriding a built-in apply the custom function
                if (isCustomCommand(commandName) && !isBuiltInCommand(commandName)) {
                    // A custom-only command gets params directly; the caller's callback is not
                    // invoked.
                    val customCommand = (customCommands ?: return).commands[commandName] ?: return
                    customCommand(params)
                    return
                } else {
                    // ping is answered even before a TC model exists
                    if (commandName == TCFCommand.PING.label) {
                        if (isCustomCommand(commandName)) {
                            val customCommand = (customCommands ?: return).commands[commandName]
                                ?: return
                            // params must hold at least one element, or this throws
                            // IndexOutOfBoundsException.
                            commandMap.getCommand(commandName, customCommand, params[0], null, callback)
                            return
                        }
                    } else {
                        // queue the call until a TC model is available
                        if (CmpApiModel.tcModel == null) {
                            // Replayed by purgeQueuedCalls, which CmpApi.update calls after
                            // setting the model.
                            callQueue.add(
                                APIArgs(
                                    commandName,
                                    version,
                                    callback,
                                    params
                                )
                            )
                            return
                        }
                        // only apply if using full override logic
                        else if (isCustomCommand(commandName) && isBuiltInCommand(commandName)) {
                            val customCommand = (customCommands ?: return).commands[commandName]
                                ?: return

                            commandMap.getCommand(
                                commandName,
                                customCommand,
                                params[0],
                                null,
                                callback
                            )

                            return
                        }
                    }

                    // Same precondition: params[0] must exist. The command is cached by name, so this
                    // call's callback and param replace the cached ones before it answers.
                    commandMap.getCommand(commandName, callback, params[0])?.apply {
                        setCallback(callback)
                        param = params[0]
                    }?.respond()

                    return
                }
            }
        }

        // Reached only when the version is unsupported.
        callback(listOf(null, false))
    }

    /**
     * Swaps in a fresh list before replaying. Calls that re-queue because the model is still null
     * wait for the next purge instead of looping or mutating the list being iterated.
     */
    fun purgeQueuedCalls() {
        val elems = callQueue
        callQueue = mutableListOf()
        for (elem in elems) {
            this.apiCall(elem.command, elem.version, elem.callback, elem.params)
        }
    }
}
