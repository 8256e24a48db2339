package com.usercentrics.sdk.services.iabtcf.cmpApi

import com.usercentrics.sdk.services.deviceStorage.DeviceStorage
import com.usercentrics.sdk.services.iabtcf.core.JsonHttpClient
import com.usercentrics.sdk.services.iabtcf.core.StringOrNumber
import com.usercentrics.sdk.services.iabtcf.core.TCModel
import tcf.core.codec.TCString

/**
 * All state lives in the shared CmpApiModel, so another instance overwrites cmpId, cmpVersion and
 * the model.
 */
internal class CmpApi(
    cmpId: Int,
    cmpVersion: Int,
    private var isServiceSpecific: Boolean = false,
    commands: CustomCommands?,
    storage: DeviceStorage,
    jsonHttpClient: JsonHttpClient
) {

    private var storageInstance: DeviceStorage = storage

    private var callResponder: CallResponder

    init {
        // cmpId must be at least 2 and cmpVersion at least 0, otherwise construction throws.
        throwIfInvalidInt(cmpId, "cmpId", 2)
        throwIfInvalidInt(cmpVersion, "cmpVersion", 0)

        CmpApiModel.cmpId = cmpId
        CmpApiModel.cmpVersion = cmpVersion

        callResponder = CallResponder(
            commands,
            storageInstance,
            jsonHttpClient
        )
    }

    private fun throwIfInvalidInt(value: Int, name: String, minimum: Int) {
        if (value < minimum) {
            throw Throwable("Invalid $name: $value")
        }
    }

    // You can disable the Api at any time
    fun disable() {
        // Nothing here clears disabled; every later update throws.
        CmpApiModel.disabled = true
        CmpApiModel.cmpStatus = CmpStatus.ERROR
    }

    // When new data is available call this function
    // The tcString parameter is the encoded consent string, null when GDPR does not apply
    // Set uiVisible when the consent UI is shown/hidden to the user
    fun update(
        tcString: String?,
        uiVisible: Boolean = false
    ) {
        if (CmpApiModel.disabled) {
            throw Throwable("CmpApi Disabled")
        }

        CmpApiModel.cmpStatus = CmpStatus.LOADED

        // either we are TC Data loaded (aka consent cached) or user action is complete
        if (uiVisible) {
            CmpApiModel.displayStatus = DisplayStatus.VISIBLE
            CmpApiModel.eventStatus = EventStatus.CMP_UI_SHOWN
        } else if (CmpApiModel.tcModel == null) {
            CmpApiModel.displayStatus = DisplayStatus.DISABLED
            CmpApiModel.eventStatus = EventStatus.TC_LOADED
        } else {
            CmpApiModel.displayStatus = DisplayStatus.HIDDEN
            CmpApiModel.eventStatus = EventStatus.USER_ACTION_COMPLETE
        }

        // Null means GDPR does not apply; an empty string still applies and gets a blank model.
        CmpApiModel.gdprApplies = tcString != null

        if (CmpApiModel.gdprApplies == true) {
            // If consent string is empty create a dummy tc model
            if (tcString == "") {
                CmpApiModel.tcModel = TCModel(gvl = null)
                // Only include cmpid, cmpversion if they have been set
                if (CmpApiModel.cmpId != null) {
                    CmpApiModel.tcModel!!.cmpId = StringOrNumber.Int(CmpApiModel.cmpId!!)
                }
                if (CmpApiModel.cmpVersion != null) {
                    CmpApiModel.tcModel!!.cmpVersion = StringOrNumber.Int(CmpApiModel.cmpVersion!!)
                }
            } else {
                CmpApiModel.tcModel = TCString.decode(tcString!!, null)
            }

            CmpApiModel.tcModel!!.isServiceSpecific = isServiceSpecific
            CmpApiModel.tcString = tcString
        } else {
            CmpApiModel.tcModel = null
        }

        // Runs last so queued calls see the new model. If GDPR does not apply, the model is null
        // and they queue again.
        callResponder.purgeQueuedCalls()
    }
}
