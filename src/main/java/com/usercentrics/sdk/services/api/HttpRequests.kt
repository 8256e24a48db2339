/*
 * Runs JSON GET and POST requests on a shared Ktor HttpClient and reports each result through
 * callbacks rather than return values. Each call passes its URL through resolveUrl, which reroutes
 * it to baseUrl when one is set, then adds the platform User-Agent and any caller headers. The
 * request runs in a coroutine on applicationDispatcher, so get and post return at once. The body
 * text goes to onSuccess and any thrown error to onError.
 */
package com.usercentrics.sdk.services.api

import com.usercentrics.sdk.applicationDispatcher
import com.usercentrics.sdk.models.api.OptionalOptions
import com.usercentrics.sdk.platformUserAgent
import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readText
import io.ktor.http.ContentType
import io.ktor.http.HeadersBuilder
import io.ktor.http.contentType
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Suppress("EXPERIMENTAL_API_USAGE")
internal class HttpRequests(private val client: HttpClient) {
    companion object {
        /**
         * Base URL of the consent server (e.g. "http://127.0.0.1:8787/consent/"). When set, every
         * request keeps only the path and query of its built-in URL and goes to this base instead,
         * so "https://api.example/settings/x/latest/de.json" becomes "<base>settings/x/latest/de.json".
         * Null (the default, unless the system property usercentrics.baseUrl is given) keeps the
         * built-in hosts.
         */
        @JvmStatic
        var baseUrl: String? = System.getProperty("usercentrics.baseUrl")

        internal fun resolveUrl(url: String): String {
            val base = baseUrl ?: return url
            val path = url.substringAfter("://").substringAfter('/', "")
            return base.trimEnd('/') + "/" + path
        }
    }

    /**
     * Built once per instance and reused for every request.
     */
    private val uaHeader = platformUserAgent().toHeader()

    /**
     * User-Agent is appended first and caller headers after it, so a caller User-Agent adds a
     * second value instead of replacing this one.
     */
    private fun HeadersBuilder.appendHeaders(options: OptionalOptions?) {
        append("User-Agent", uaHeader)
        options?.headers?.forEach {
            append(it.key, it.value)
        }
    }

    fun get(url: String, options: OptionalOptions?, onSuccess: (String) -> Unit, onError: (Throwable) -> Unit) {
        GlobalScope.launch(applicationDispatcher) {
            // Errors thrown inside onSuccess are caught here too and passed to onError.
            try {
                val response: HttpResponse = client.get(resolveUrl(url)){
                    accept(ContentType.Application.Json)
                    headers { appendHeaders(options) }
                }
                onSuccess(response.readText())
            } catch (cause: Throwable) {
                onError(cause)
            }
        }
    }

    fun post(url: String, bodyData: String, options: OptionalOptions?, onSuccess: (String) -> Unit, onError: (Throwable) -> Unit) {
        GlobalScope.launch(applicationDispatcher) {
            try {
                val response: HttpResponse = client.post(resolveUrl(url)){
                    contentType(ContentType.Application.Json)
                    body = bodyData
                    headers { appendHeaders(options) }
                }
                onSuccess(response.readText())
            } catch (cause: Throwable) {
                onError(cause)
            }
        }
    }
}
