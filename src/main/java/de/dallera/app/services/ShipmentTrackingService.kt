/*
 * Sends shipment requests to the v2 REST API through OkHttp: listing, single lookup, creation,
 * update, deletion and label download, with each outcome reported through a ResultOrErrorCallback.
 * Each request builds a HermesRestServiceTask with explicit success and error status codes, adds a
 * Bearer header when tokens are present, and returns a Task that wraps the execution. Listing,
 * lookup and creation nest the request inside TokenRefreshRequest, which is in turn inside
 * ServerFailureRequest, so the inner lambda gets its tokens from the refresh layer. Update and
 * delete use only TokenRefreshRequest. PNG labels are cached as files and read from disk before
 * any network call.
 */
package de.dallera.app.services

import android.app.Activity
import android.content.Context
import android.util.Base64
import de.dallera.app.models.ShipmentDirection
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.CreateOrderResponse
import de.dallera.app.models.gson.GsonRequestBody
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.account.LoginTokens
import de.dallera.app.models.gson.shipments.Shipment
import de.dallera.app.models.gson.shipments.UpdateShipmentRequest
import de.dallera.app.models.parcel.ParcelLabel
import de.dallera.app.services.Login.LoginService
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.HermesRestServiceTask
import de.dallera.app.tasks.nextgeneration.RestError
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * apiBaseUrlV2 is joined directly with paths such as "shipments", so it must end with a slash for
 * the URLs and the prefix stripping below to line up.
 */
class ShipmentTrackingService(private val context: Context, private val okHttpClient: OkHttpClient, private val apiBaseUrlV2: String,
                              private val loginService: LoginService) {

    /**
     * Only a GET for the given id is sent here, so the result is the same filtered list that
     * getShipment produces.
     */
    fun addShipmentToServerList(activity: Activity?, loginTokens: LoginTokens?, shipmentID: String,
                                callback: ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>>): Task? {
        return getShipment(activity, loginTokens, shipmentID, callback)
    }

    /**
     * Unlike the PNG variant, the PDF bytes are never written to disk, so every call goes to the
     * network.
     */
    fun getShipmentPDF(activity: Activity, shipmentURL: String,
                       callback: ResultOrErrorCallback<ByteArray?, RestError<HermesValidationError>>): Task {
        return getShipmentLabel(activity, shipmentURL, LabelType.pdf, callback)
    }

    fun getShipmentPng(activity: Activity, shipmentURL: String,
                       callback: ResultOrErrorCallback<ByteArray?, RestError<HermesValidationError>>): Task {
        // The cache file name is the label URL minus its fixed prefix; for example apiBaseUrlV2 +
        // "shipments/label?id=abc" gives "abc", which is stored as "abc.png". A URL without that
        // prefix keeps its full text as the name.
        val filename = shipmentURL.replace(apiBaseUrlV2 + "shipments/label?id=", "")
        var pngLocalFile: File? = null
        // getExternalFilesDir returns null when shared storage is unavailable; pngLocalFile then
        // stays null, no caching happens and every call downloads.
        val baseDirectory = activity.getExternalFilesDir(null)
        if (baseDirectory != null) {
            pngLocalFile = File(baseDirectory, filename + ".png")
        }

        // The download is wrapped in a lambda so that it runs only on a cache miss or when there
        // is no cache directory.
        val request = {
            getShipmentLabel(activity, shipmentURL, LabelType.png,
                object : ResultOrErrorCallback<ByteArray?, RestError<HermesValidationError>> {
                    override fun onError(error: RestError<HermesValidationError>) {
                        callback.onError(error)
                    }

                    override fun onResult(data: ByteArray?) {
                        // A null or empty body is reported as a null result and nothing is
                        // written, so an empty file never ends up in the cache.
                        if (data?.isEmpty() != false) {
                            callback.onResult(null)
                            return
                        }
                        // Caching is best effort: if writing fails with an IOException, the
                        // downloaded bytes are still delivered.
                        try {
                            pngLocalFile?.apply {
                                Utils.writeData(this, data)
                            }
                            callback.onResult(data)
                        } catch (e: IOException) {
                            callback.onResult(data)
                        }
                    }
                })
        }

        // A cache hit answers synchronously and returns an empty Task, since no request is
        // running.
        if (pngLocalFile != null) {
            try {
                val imageData = Utils.readData(pngLocalFile)
                callback.onResult(imageData)
                return Task()
            } catch (exception: Throwable) {
                // A missing file is the normal first-time case and falls through to the download.
                // Any other read failure is reported as a TRANSMISSION error without trying the
                // network.
                return if (exception is FileNotFoundException) { // expected
                    request()
                } else {
                    callback.onError(RestError(RestError.TransportErrorType.TRANSMISSION))
                    Task()
                }
            }
        } else {
            return request()
        }
    }

    fun getShipmentsList(activity: Activity?, loginTokens: LoginTokens?,
                         callback: ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>>): Task? {

        // The lambda takes the tokens and callback supplied by TokenRefreshRequest, so it can be
        // re-run with different tokens.
        val shipmentListRequest = { tokens: LoginTokens?, tokenCallback: ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>> ->

            val restServiceStatusCallTask = object : HermesRestServiceTask<Array<Shipment>>(activity, context, okHttpClient, Array<Shipment>::class.java) {
                override fun onError(error: RestError<HermesValidationError>) {
                    tokenCallback.onError(error)
                }

                override fun onSuccess(shipment: Array<Shipment>?) {
                    val shipmentList = ArrayList<Shipment>()
                    val localShipmentsList = ArrayList<Shipment>()
                    // Each shipment goes to one of three places. One with a valid id that is not
                    // older than 90 days is returned. Otherwise, a supported PREPARED shipment
                    // loses its id and is pushed to the front of the local list, which reverses
                    // server order. Every other shipment is dropped.
                    shipment?.forEach {
                        if (it.hasValidShipmentID() && !it.isOlderThen90Days()) {
                            shipmentList.add(it)
                        } else if (it.type.equals(ShipmentDirection.PREPARED.name) && it.isSupportedShipment())  {
                            it.shipmentId = null
                            localShipmentsList.add(0, it)
                        }
                    }
                    // add local shipments for server update
                    if (localShipmentsList.size > 0) {
                        // Shipments kept only locally are handed to ParcelLabelService for
                        // re-upload. They are not part of the result passed to the callback.
                        DI.get(ParcelLabelService::class.java).processShipmentsWithoutID(localShipmentsList)
                    }
                    tokenCallback.onResult(shipmentList)
                }
            }
            restServiceStatusCallTask.setSuccessResultCodes(200)
            restServiceStatusCallTask.setErrorResultCodes(400, 404, 403, 500)
            val requestBuilder = Request.Builder().get().url(apiBaseUrlV2 + "shipments")
            tokens?.apply {
                requestBuilder.addHeader("Authorization", "Bearer $accessToken")
            }
            restServiceStatusCallTask.request = requestBuilder.build()
            Task.wrap(restServiceStatusCallTask.execute())
        }

        // ServerFailureRequest wraps the token-refreshing call; it receives the outer callback and
        // passes its own failureCallback inward.
        val retryOnFailureCall = ServerFailureRequest.create(context, okHttpClient) { failureCallback: ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>> ->
            return@create TokenRefreshRequest.create { tokens: LoginTokens?, tokenCallback: ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>> ->
                shipmentListRequest(tokens, tokenCallback)
            }.executeCall(loginService, loginTokens, failureCallback)
        }

        return retryOnFailureCall.executeCall(callback)
    }

    fun createOrder(activity: Activity?, parcelLabel: ParcelLabel,
                    callback: ResultOrErrorCallback<CreateOrderResponse?, RestError<HermesValidationError>>): Task {
        // The Task collects the creation request so the caller can manage it. The !! throws if
        // createShipment returns no Task.
        val task = Task()
        val shipment = Shipment.shipmentFromParcelLabel(parcelLabel)
        task.add(createShipment(activity, loginService.getLogin(), shipment,
                object : ResultOrErrorCallback<String?, RestError<HermesValidationError>> {

                    override fun onResult(shipmentID: String?) {
                        // A null id, for example when the Location header is missing, is turned
                        // into a TRANSMISSION error.
                        if (shipmentID == null) {
                            callback.onError(RestError(RestError.TransportErrorType.TRANSMISSION))
                            return
                        }
                        val orderResponse = CreateOrderResponse()
                        // receiverAddress is assumed to be set, and !! throws otherwise. A null
                        // postal code or last name yields the marker string from
                        // getShipmentQRCodeURL.
                        val zipCode = parcelLabel.receiverAddress!!.postalCode
                        val lastname = parcelLabel.receiverAddress!!.lastName
                        orderResponse.shipmentId = shipmentID
                        // Both fields get the same URL. The format is picked later by the Accept
                        // header that getShipmentPng or getShipmentPDF sends.
                        orderResponse.labelUrl = getShipmentQRCodeURL(shipmentID, zipCode, lastname)
                        orderResponse.labelPdfUrl = getShipmentQRCodeURL(shipmentID, zipCode, lastname)
                        callback.onResult(orderResponse)
                    }

                    override fun onError(error: RestError<HermesValidationError>) {
                        callback.onError(error)
                    }
                })!!)
        return task
    }

    private fun createShipment(activity: Activity?, loginToken: LoginTokens?, shipment: Shipment,
                               result: ResultOrErrorCallback<String?, RestError<HermesValidationError>>): Task? {

        val shipmentCreateRequest = { loginTokens: LoginTokens?, tokenCallback: ResultOrErrorCallback<String?, RestError<HermesValidationError>> ->
            val paymentEndpoint = if (shipment.isMobilePayment() ) "/paypal" else ""
            val restServiceStatusCallTask = object : HermesRestServiceTask<Void>(activity, context, okHttpClient, Void::class.java) {
                override fun onError(error: RestError<HermesValidationError>) {
                    tokenCallback.onError(error)
                }

                override fun onSuccess(v: Void?) {
                    // The new id is read from the Location header by removing base, path and
                    // suffix; for example ".../shipments/paypal/123" gives "123".
                    tokenCallback.onResult(response?.header("Location")?.replace("${apiBaseUrlV2}shipments$paymentEndpoint/", ""))
                }
            }
            restServiceStatusCallTask.setSuccessResultCodes(201)
            restServiceStatusCallTask.setErrorResultCodes(400, 404, 403, 500)
            val body = GsonRequestBody(shipment)
            val requestBuilder = Request.Builder().post(body).url(apiBaseUrlV2 + "shipments$paymentEndpoint")
            loginTokens?.apply {
                requestBuilder.addHeader("Authorization", "Bearer $accessToken")
            }
            restServiceStatusCallTask.request = requestBuilder.build()
            Task.wrap(restServiceStatusCallTask.execute())
        }

        val retryOnFailureCall = ServerFailureRequest.create(context, okHttpClient) { failureCallback: ResultOrErrorCallback<String?, RestError<HermesValidationError>> ->
            return@create TokenRefreshRequest.create { tokens: LoginTokens?, tokenCallback: ResultOrErrorCallback<String?, RestError<HermesValidationError>> ->
                shipmentCreateRequest(tokens, tokenCallback)
            }.executeCall(loginService, loginToken, failureCallback)
        }

        return retryOnFailureCall.executeCall(result)
    }

    private fun getShipmentLabel(
        activity: Activity,
        shipmentURL: String,
        type: LabelType,
        result: ResultOrErrorCallback<ByteArray?, RestError<HermesValidationError>>
    ): Task {
        // The task is typed Void, so no body is parsed. The raw bytes come from responseBody
        // inside onError.
        val restServiceStatusCallTask = object : HermesRestServiceTask<Void>(activity, context, okHttpClient, Void::class.java) {
            override fun onError(error: RestError<HermesValidationError>) {
                // Because no success codes are set, a 200 reaches onError here. A 200 with a body
                // is delivered as the label bytes, and any other status is passed on as an error.
                if (error.httpStatus == 200 && responseBody != null) {
                    result.onResult(responseBody)
                } else {
                    result.onError(error)
                }
            }

            override fun onSuccess(v: Void?) {
                // The success path never carries bytes; callers treat the null as "no label".
                result.onResult(null)
            }
        }
        restServiceStatusCallTask.setSuccessResultCodes()
        restServiceStatusCallTask.setErrorResultCodes(400, 404, 500)
        // The Accept header becomes "application/png" or "application/pdf" from the LabelType.
        val requestBuilder = Request.Builder().get().url(shipmentURL).addHeader("Accept", "application/${type.extension()}")
        restServiceStatusCallTask.request = requestBuilder.build()
        // No Authorization header is added, because the label URL itself carries the encoded id,
        // zip code and name.
        return Task.wrap(restServiceStatusCallTask.execute())
    }

    fun updateShipment(activity: Activity?, loginTokens: LoginTokens?, shipmentID: String, description: String,
                       callback: ResultOrErrorCallback<Boolean, RestError<HermesValidationError>>): Task {

        // Update uses only the token-refresh wrapper, without the server-failure layer used by the
        // read calls.
        val failureCallTask = object : TokenRefreshRequest<Boolean>() {
            override fun doExecuteCall(loginTokens: LoginTokens?, callback: ResultOrErrorCallback<Boolean, RestError<HermesValidationError>>): Task {

                val restServiceStatusCallTask = object : HermesRestServiceTask<Void>(activity, context, okHttpClient, Void::class.java) {
                    override fun onError(error: RestError<HermesValidationError>) {
                        callback.onError(error)
                    }

                    override fun onSuccess(v: Void?) {
                        callback.onResult(true)
                    }
                }

                restServiceStatusCallTask.setSuccessResultCodes(204)
                restServiceStatusCallTask.setErrorResultCodes(400, 404, 403, 500)

                val request = UpdateShipmentRequest()
                // Straight apostrophes are replaced with U+2019 before the description is
                // serialized.
                request.description = description.replace("'", "\u2019")
                val body = GsonRequestBody(request)

                val requestBuilder = Request.Builder().put(body).url(apiBaseUrlV2 + "shipments/" + shipmentID)
                // With tokens, the PUT is sent and 204 means success. Without tokens, no request
                // is made and true is reported at once.
                loginTokens?.run {
                    requestBuilder.addHeader("Authorization", "Bearer $accessToken")
                    restServiceStatusCallTask.request = requestBuilder.build()
                    return Task.wrap(restServiceStatusCallTask.execute())
                } ?: run {
                    callback.onResult(true)
                    return Task()
                }
            }
        }

        // refresh tokens if failure occurs
        return failureCallTask.executeCall(loginService, loginTokens, callback)
    }

    /**
     * login is non-null. The request uses the tokens from the refresh layer and falls back to
     * login when those are null.
     */
    fun deleteShipment(activity: Activity?, login: LoginTokens, shipmentID: String,
                       callback: ResultOrErrorCallback<Boolean, RestError<HermesValidationError>>): Task {

        val failureCallTask = object : TokenRefreshRequest<Boolean>() {

            override fun doExecuteCall(loginTokens: LoginTokens?, callback: ResultOrErrorCallback<Boolean, RestError<HermesValidationError>>): Task {

                val restServiceStatusCallTask = object : HermesRestServiceTask<Void>(activity, context, okHttpClient, Void::class.java) {
                    override fun onError(error: RestError<HermesValidationError>) {
                        callback.onError(error)
                    }

                    override fun onSuccess(v: Void?) {
                        callback.onResult(true)
                    }
                }

                restServiceStatusCallTask.setSuccessResultCodes(204)
                restServiceStatusCallTask.setErrorResultCodes(400, 404, 403, 500)

                val requestBuilder = Request.Builder().delete().url(apiBaseUrlV2 + "shipments/" + shipmentID)
                // Unlike update, delete always sends a Bearer header and always hits the server.
                requestBuilder.addHeader("Authorization", "Bearer ${(loginTokens ?: login).accessToken}")
                restServiceStatusCallTask.request = requestBuilder.build()
                return Task.wrap(restServiceStatusCallTask.execute())
            }
        }

        return failureCallTask.executeCall(loginService, login, callback)
    }

    /**
     * This applies the same id and 90-day filter as the list call but has no PREPARED branch, so
     * rejected shipments are dropped and the list may be empty.
     */
    fun getShipment(activity: Activity?, loginTokens: LoginTokens?, shipmentID: String,
                    callback: ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>>): Task? {

        val shipmentRequest = { tokens: LoginTokens?, tokenCallback: ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>> ->
            val restServiceStatusCallTask = object : HermesRestServiceTask<Array<Shipment>>(activity, context, okHttpClient, Array<Shipment>::class.java) {
                override fun onError(error: RestError<HermesValidationError>) {
                    tokenCallback.onError(error)
                }

                override fun onSuccess(shipment: Array<Shipment>?) {
                    val shipmentList = ArrayList<Shipment>()
                    shipment?.forEach {
                        if (it.hasValidShipmentID() && !it.isOlderThen90Days()) {
                            shipmentList.add(it)
                        }
                    }
                    // A 200 response whose shipments are all filtered out still reports success,
                    // with an empty list.
                    tokenCallback.onResult(shipmentList)
                }
            }
            restServiceStatusCallTask.setSuccessResultCodes(200)
            restServiceStatusCallTask.setErrorResultCodes(400, 404, 403, 500)
            val requestBuilder = Request.Builder().get().url(apiBaseUrlV2 + "shipments/" + shipmentID)
            tokens?.apply {
                requestBuilder.addHeader("Authorization", "Bearer $accessToken")
            }
            restServiceStatusCallTask.request = requestBuilder.build()
            Task.wrap(restServiceStatusCallTask.execute())
        }

        val retryOnFailureCall = ServerFailureRequest.create(context, okHttpClient) { failureCallback: ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>> ->
            return@create TokenRefreshRequest.create { tokens: LoginTokens?, tokenCallback: ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>> ->
                shipmentRequest(tokens, tokenCallback)
            }.executeCall(loginService, loginTokens, failureCallback)
        }

        return retryOnFailureCall.executeCall(callback)
    }

    /**
     * When zip code or last name is missing, a fixed marker string is returned instead of a URL.
     * Later label requests then go to that string as a URL.
     */
    fun getShipmentQRCodeURL(shipmentID: String, zipCode: String?, lastname: String?): String {
        if (zipCode == null || lastname == null) {
            return "android_error_missing_statements"
        }
        return try {
            // The payload is "id;zip;lastname", for example "123;10115;Muster". It is UTF-8
            // encoded and then Base64 encoded with NO_WRAP so no line breaks enter the query.
            val qrRequestString = "${shipmentID};$zipCode;".plus(lastname)
            val value = qrRequestString.toByteArray(Charset.forName("UTF-8"))
            val base64String = Base64.encodeToString(value, Base64.NO_WRAP)
            "${apiBaseUrlV2}shipments/label?id=$base64String"
        } catch (e: UnsupportedEncodingException) {
            "${apiBaseUrlV2}shipments/label?id=android_error_encoding"
        }
    }

    /**
     * The constant names are lowercase because extension() maps them straight to the MIME subtype
     * used in the Accept header.
     */
    enum class LabelType {
        png,
        pdf;

        fun extension() = when (this) {
            png -> "png"
            pdf -> "pdf"
        }
    }
}
