/*
 * Wraps a JsonHttpClient so callers get either a response string or a plain Throwable. fetch and
 * post both go through absCall, which sends a GET when the body is null or blank and a POST
 * otherwise. Every request carries a JSON Accept header and the credentials flag as a header
 * value. Client errors pass through createError before they reach onError, so callers never see
 * the original exception type.
 */
package com.usercentrics.sdk.services.iabtcf.core

import com.usercentrics.sdk.models.api.OptionalOptions
import java.util.concurrent.CancellationException
import io.ktor.client.features.HttpRequestTimeoutException

internal class Json(private val restClient: JsonHttpClient) {

    /**
     * The timeout here reaches only the message text built by createError; it is not passed to
     * restClient.
     */
    private fun absCall(
        url: String,
        body: String?,
        allowCredentials: Boolean,
        timeout: Long,
        onSuccess: (response: String) -> Unit,
        onError: (error: Throwable) -> Unit
    ) {
        // allowCredentials is sent as the string "true" or "false".
        val headers = mapOf(
            "Accept" to "application/json",
            "Access-Control-Allow-Credentials" to allowCredentials.toString()
        )

        // A blank body such as "  " also takes the GET branch, so a post call with a blank body
        // sends a GET.
        if (body.isNullOrBlank()) {
            restClient.get(
                url,
                OptionalOptions("", headers, "cors"),
                {
                    onSuccess(it)
                },
                { error ->
                    onError(createError(error, timeout, url))
                }
            )
        } else {
            restClient.post(
                url,
                body,
                OptionalOptions("", headers, "cors"),
                {
                    onSuccess(it)
                },
                { error ->
                    onError(createError(error, timeout, url))
                }
            )
        }
    }

    private fun createError(
        e: Throwable,
        timeout: Long,
        url: String
    ): Throwable {
        // Turns failures into plain Throwables: timeout errors report the timeout and url,
        // cancellation becomes "Aborted", and anything else keeps only its message.
        return when (e) {
            is HttpRequestTimeoutException -> {
                Throwable("Timeout ${timeout}ms $url")
            }
            is CancellationException -> {
                Throwable("Aborted")
            }
            else -> {
                Throwable(e.message)
            }
        }
    }

    fun fetch(
        url: String,
        allowCrossDomain: Boolean = false,
        timeout: Long = 0L,
        onSuccess: (response: String) -> Unit,
        onError: (error: Throwable) -> Unit
    ) {
        // A timeout of 0 or below means no limit and becomes Long.MAX_VALUE, which is the value a
        // timeout error message would then show.
        val timeoutMillis = if (timeout > 0L) timeout.toLong() else Long.MAX_VALUE
        // Passing a null body forces the GET branch in absCall.
        absCall(url, null, allowCrossDomain, timeoutMillis, onSuccess, onError)
    }

    fun post(
        url: String,
        body: String,
        allowCrossDomain: Boolean = false,
        timeout: Long = 0L,
        onSuccess: (response: String) -> Unit,
        onError: (error: Throwable) -> Unit
    ) {
        // Unlike fetch, post passes the timeout through unchanged, so post with timeout = 0 that
        // fails on a timeout reports "Timeout 0ms" followed by the url.
        absCall(url, body, allowCrossDomain, timeout, onSuccess, onError)
    }
}
