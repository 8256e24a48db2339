/*
 * Fetches the language codes available for a settings id and version and hands them to a callback.
 * On failure it builds a UCError whose message is chosen from the error's text.
 */
package com.usercentrics.sdk.services.api

import com.usercentrics.sdk.UsercentricsLogger
import com.usercentrics.sdk.models.api.LanguageData
import com.usercentrics.sdk.models.common.UCError
import kotlinx.serialization.json.Json

internal class LanguageApi(
    private val logger: UsercentricsLogger,
    private val restClient: HttpRequests,
    private val json: Json
) {

    private fun createLanguagesJsonUrl(settingsId: String, version: String) =
        "https://api.example/settings/$settingsId/$version/languages.json"

    fun fetchAvailableLanguages(
        settingsId: String,
        jsonFileVersion: String,
        onSuccess: (List<String>) -> Unit,
        onError: (UCError) -> Unit
    ) {
        logger.debug("Calling fetchAvailableLanguages")
        val url = createLanguagesJsonUrl(settingsId, jsonFileVersion)
        restClient.get(url, null, { response ->
            val languageData = json.parse(LanguageData.serializer(), response)
            logger.debug("Returning from fetchAvailableLanguages")
            onSuccess(languageData.languagesAvailable)
        }, { error ->
            logger.debug("Error fetchAvailableLanguages", error)
            // The checks run in order on the whole error text. An offline message wins even if it
            // also contains 403. Any text containing 403 anywhere, not only as a status code,
            // selects the second message.
            val message = when {
                error.toString().contains("The Internet connection appears to be offline") -> {
                    UCError("Fetching services from backend failed.", error)
                }
                error.toString().contains("403") -> {
                    UCError("Unable to find available languages using given settingsId and version.", error)
                }
                else -> {
                    UCError("Something went wrong while fetching the available languages.", error)
                }
            }
            onError(message)
        })
    }
}
