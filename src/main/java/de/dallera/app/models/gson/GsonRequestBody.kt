/*
 * OkHttp request body that turns any object into JSON with GsonUtil's Gson and sends it as UTF-8
 * with a JSON content type.
 */
package de.dallera.app.models.gson

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import okio.BufferedSink
import okio.ByteString.Companion.encodeUtf8

data class GsonRequestBody(private val bodyObject: Any) : RequestBody() {
	
	override fun contentType() = "application/json; charset=utf-8".toMediaTypeOrNull()
	
	fun toJson() = GsonUtil.createGson().toJson(bodyObject)
	
	/**
	 * Serializes on each call without caching, so every write reflects bodyObject's state at that
	 * moment.
	 */
	override fun writeTo(sink: BufferedSink) {
		val parcelLabelJson = GsonUtil.createGson().toJson(bodyObject)
		sink.write(parcelLabelJson.encodeUtf8())
	}
}
