/*
 * Downloads the settings JSON for a settings id, version and language. It removes one fixed
 * template id from the consent templates and passes the result to a callback. Failures become a
 * UCError whose message depends on the error text.
 */
package com.usercentrics.sdk.services.api

import com.usercentrics.sdk.UsercentricsLogger
import com.usercentrics.sdk.models.api.ApiSettings
import com.usercentrics.sdk.models.common.UCError
import kotlinx.serialization.json.Json

internal class SettingsApi(
    private val logger: UsercentricsLogger,
    private val restClient: HttpRequests,
    private val json: Json
) {

    private fun createSettingsJsonUrl(settingsId: String, version: String, language: String) =
        "https://api.example/settings/$settingsId/$version/$language.json"

    fun fetchSettingsJson(
        settingsId: String,
        jsonFileVersion: String,
        jsonFileLanguage: String,
        onSuccess: (ApiSettings) -> Unit,
        onError: (UCError) -> Unit
    ) {
        logger.debug("Calling fetchSettingsJson")
        val url = createSettingsJsonUrl(settingsId, jsonFileVersion, jsonFileLanguage)
        restClient.get(url, null, { response ->
            val settings = json.parse(ApiSettings.serializer(), response)
            // consentTemplates is reassigned on the parsed object itself, so the caller receives
            // settings that already lack any template with that id. The filter keeps the remaining
            // templates in their original order.
            settings.consentTemplates = settings.consentTemplates
                .filter { it.templateId != "HJI5SmLm7" }

            onSuccess(settings)
        }, { error ->
            logger.debug("Error fetchSettingsJson", error)
            // These are the same ordered substring checks as in LanguageApi: the offline text is
            // tested first, then any occurrence of 403 in the error text.
            val message = when {
                error.toString().contains("The Internet connection appears to be offline") -> {
                    UCError("Fetching services from backend failed.", error)
                }
                error.toString().contains("403") -> {
                    UCError("Unable to find settings using given settingsId and version.", error)
                }
                else -> {
                    UCError("Something went wrong while fetching the settings.", error)
                }
            }
            onError(message)
        })
    }
}
