/*
 * Fetches the caller's location with a GraphQL POST: a fixed clientLocation query is wrapped in a
 * GraphQLQuery, serialized with the injected Json and sent through HttpRequests. The response body
 * is decoded and its data is handed to onSuccess. A failure reported by the client is logged and
 * wrapped in a UCError for onError.
 */
package com.usercentrics.sdk.services.api

import com.usercentrics.sdk.UsercentricsLogger
import com.usercentrics.sdk.models.api.GraphQLQuery
import com.usercentrics.sdk.models.api.ResponseContainer
import com.usercentrics.sdk.models.common.UCError
import com.usercentrics.sdk.models.location.LocationData

import kotlinx.serialization.json.Json

internal class UserCountryApi constructor(
    private val logger: UsercentricsLogger,
    private val restClient: HttpRequests,
    private val json: Json
) {
    fun fetchUserCountry(onSuccess: (LocationData) -> Unit, onError: (UCError) -> Unit) {
        logger.debug("Calling fetchUserCountry")
        val requestUrl = "https://graphql.example/graphql"

        val requestBody =
            """query clientLocation { clientLocation { countryCode countryName regionCode } }"""

        val operationName = "clientLocation"

        // The operation name given here matches the one declared inside the query text,
        // clientLocation.
        val jsonString = json.stringify(
            GraphQLQuery.serializer(),
            GraphQLQuery(operationName, requestBody, null)
        )

        // The response body is decoded as a ResponseContainer whose data field holds the
        // LocationData, and only that inner object reaches onSuccess.
        restClient.post(requestUrl, jsonString, null, onSuccess = {
            val userCountryResponse = json.parse(ResponseContainer.serializer(LocationData.serializer()), it)
            onSuccess(userCountryResponse.data)
        }, onError = { throwable ->
            logger.debug("Error fetchUserCountry", throwable)
            onError(UCError("Something went wrong while fetching the user's country.", throwable))
        })
    }
}
