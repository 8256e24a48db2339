/*
 * Picks the SDK language from the list of languages the settings support. Unless noCacheFlag is
 * set, resolveLanguage first tries a cached list from DeviceStorage, which stays valid for
 * 172800000 ms (48 hours). Without a usable cached list it asks LanguageApi, caches the fetched
 * list as a JSON array and then resolves from it. The chosen language goes to callback, while
 * fetch failures go straight to onError with no further fallback.
 */
package com.usercentrics.sdk.services.language

import com.usercentrics.sdk.UsercentricsLogger
import com.usercentrics.sdk.models.common.UCError
import com.usercentrics.sdk.models.language.WarningMessages
import com.usercentrics.sdk.platformLanguage
import com.usercentrics.sdk.services.api.LanguageApi
import com.usercentrics.sdk.services.deviceStorage.DeviceStorage
import com.usercentrics.sdk.utils.tryToParse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

internal class Language(
    private val languageApi: LanguageApi,
    private val storage: DeviceStorage,
    private val noCacheFlag: Boolean,
    private val logger: UsercentricsLogger
) {

    /**
     * Converts the available-language list to and from its cached form, a JSON array of strings.
     */
    private val listSerializer: KSerializer<List<String>> = ListSerializer(String.serializer())
    private val json = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))

    companion object {
        const val LIST_LANGUAGES_CACHE = "available_languages"
        const val CACHE_MAX_DURATION_MILLIS = 172800000L
    }

    /**
     * Returns the device language only when it exactly matches an entry in the list, with case
     * counting; otherwise it returns null.
     */
    private fun getMatchingDeviceLanguage(availableLanguages: List<String>): String? {
        val deviceLanguage = platformLanguage()

        return if (availableLanguages.contains(deviceLanguage)) {
            deviceLanguage
        } else {
            null
        }
    }

    fun resolveLanguage(
        settingsId: String,
        jsonFileVersion: String,
        jsonFileLanguage: String,
        callback: (language: String) -> Unit,
        onError: (error: UCError) -> Unit
    ) {
        fun resolveWithLanguages(availableLanguages: List<String>) {

            // Change language
            // LANGUAGE FALLBACK
            val settingsLanguageApp = this@Language.storage.getSettingsLanguage()

            // The order of preference is the stored settings language, then jsonFileLanguage, then
            // the device language, then "en". Example: with available ["de", "fr"], stored "it",
            // jsonFileLanguage "es" and device "fr", the result is "fr" with a device-language
            // warning; with device "pt" the result is "en".
            val language = if (settingsLanguageApp.isNullOrBlank() ||
                !availableLanguages.contains(settingsLanguageApp)) {
                // app language is not configured correctly
            if (availableLanguages.contains(jsonFileLanguage)) {
                // json file language does exist
                jsonFileLanguage
            } else {
                // json file language doesn't exist -> change language:  device language fallback or SDK default language fallback
                val deviceLanguage = getMatchingDeviceLanguage(availableLanguages)

                if (!deviceLanguage.isNullOrBlank()) {
                    // device language
                    this@Language.logger.warning(WarningMessages.DEFAULT_DEVICE_LANGUAGE.text)
                    deviceLanguage
                } else {
                    // SDK default language
                    this@Language.logger.warning(WarningMessages.DEFAULT_SDK_LANGUAGE.text)
                    "en"
                }
            }
        } else {
            //app language did exist in available list
            settingsLanguageApp
            }

            // With a cached list this runs before resolveLanguage returns; otherwise it runs from
            // the API's onSuccess.
            callback(language)
        }

        var languages: List<String>? = null
        if (!noCacheFlag) {
            val availableLanguages = storage.getCache(LIST_LANGUAGES_CACHE)
            // A missing or expired entry leaves languages null, so control falls through to the
            // API call.
            if (availableLanguages != null && availableLanguages.isValid(CACHE_MAX_DURATION_MILLIS)) {
                // Cached languages is available
                languages = tryToParse(this@Language.json, this@Language.listSerializer, availableLanguages.content, this@Language.logger)
                this@Language.logger.debug("Using cached available languages list")
            }
        }

        if (languages == null) {
            this.languageApi.fetchAvailableLanguages(
                settingsId,
                jsonFileVersion,
                onSuccess = { availableLanguages ->
                    if (!noCacheFlag) {
                        // Overwrites the cache entry so that the next resolve inside the validity
                        // window skips the network.
                        storage.saveCache(LIST_LANGUAGES_CACHE, this@Language.json.stringify(this@Language.listSerializer, availableLanguages))
                    }
                    resolveWithLanguages(availableLanguages)
                },
                onError = onError
            )
        } else {
            resolveWithLanguages(languages)
        }
    }
}
