package com.usercentrics.sdk.services.iabtcf.cmpApi.command

import com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel
import com.usercentrics.sdk.services.iabtcf.core.JsonHttpClient
import app.gvl.GlobalVendorList

internal class GetVendorListCommand(
    callback: (data: List<Any>) -> Unit,
    param: Any?,
    listenerId: Int?,
    onError: ((data: List<Any>) -> Unit)?,
    private val jsonHttpClient: JsonHttpClient
) : Command(callback, param, listenerId, onError){

    override fun getResponse(onFinish: (data: CommandRespType) -> Unit) {
        val tcModel = CmpApiModel.tcModel
        val vendorListVersion = tcModel?.vendorListVersion
        // A null param means the model's own vendorListVersion. Because param is written back, a
        // cached command keeps this value on later calls.
        if (param == null) param = vendorListVersion
        lateinit var gvl: GlobalVendorList
        // The model's list is reused only if the requested version matches it. Otherwise a GVLData
        // param builds a new list, and any other param loads that version (or, without a model,
        // the default list) before the snapshot is taken.
        if (param == vendorListVersion && tcModel?.gvl != null) {
            gvl = tcModel.gvl as GlobalVendorList
        } else if (param is GVLData) {
            val data = param as GVLData
            gvl = GlobalVendorList(jsonHttpClient,
                data.versionOrVendorList,
                data.lastUpdated,
                data.gvlSpecificationVersion,
                data.vendorListVersion,
                data.tcfPolicyVersion,
                data.vendors,
                data.features,
                data.purposes,
                data.specialFeatures,
                data.specialPurposes,
                data.stacks
            )
        } else {
            gvl = GlobalVendorList(jsonHttpClient, param)
            // A list that failed to load answers the caller as failed.
            return gvl.readyPromise({ onFinish(CommandRespType.VendorList(gvl.snapshot())) }) { callback(listOf(null, false)) }
        }
        val snapShot = gvl.snapshot()
        val responseType = CommandRespType.VendorList(snapShot)
        onFinish(responseType)
    }
}
