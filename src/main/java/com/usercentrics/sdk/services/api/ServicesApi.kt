/*
 * Requests data for a list of service templates in one language from an aggregator endpoint and
 * passes the parsed templates to a callback. Any failure becomes a UCError with one fixed message.
 */
package com.usercentrics.sdk.services.api

import com.usercentrics.sdk.UsercentricsLogger
import com.usercentrics.sdk.models.api.ApiAggregatorService
import com.usercentrics.sdk.models.api.ApiAggregatorTemplates
import com.usercentrics.sdk.models.api.ApiBaseServiceInterface
import com.usercentrics.sdk.models.common.UCError
import kotlinx.serialization.json.Json

internal class ServicesApi(
    private val logger: UsercentricsLogger,
    private val restClient: HttpRequests,
    private val json: Json
) {

    private fun createServicesJsonUrl(language: String, services: List<ApiBaseServiceInterface>): String {
        val templateIds = StringBuilder()
        services.forEach { service ->
            if (templateIds.isNotEmpty()) templateIds.append(',')
            templateIds.append("${service.templateId}@${service.version}")
        }
        return "https://aggregator.example/aggregate/$language?templates=$templateIds"
    }

    fun fetchServicesJson(
        language: String,
        services: List<ApiBaseServiceInterface>,
        onSuccess: (List<ApiAggregatorService>) -> Unit,
        onError: (UCError) -> Unit
    ) {
        logger.debug("Calling fetchServicesJson")
        val url = createServicesJsonUrl(language, services)
        restClient.get(url, null, { response ->
            val apiAggregatorTemplates = json.parse(ApiAggregatorTemplates.serializer(), response)
            // Only the templates list is forwarded; other fields of the response are dropped.
            onSuccess(apiAggregatorTemplates.templates)
        }, { error ->
            logger.debug("Error fetchServicesJson", error)
            val message = "Something went wrong while fetching the data processing services."
            onError(
                UCError(
                    message,
                    error
                )
            )
        })
    }
}
