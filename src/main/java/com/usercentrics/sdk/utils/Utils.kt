/*
 * Shared constants and helpers: version strings, time unit conversion, date formatting, a
 * serialization-based deep copy, tolerant JSON parsing, and mapDataTransferObject, which turns
 * settings, services and a consent action into a DataTransferObject. That record's timestamp
 * passes through millisToSeconds, so callers supply event times in milliseconds.
 */
package com.usercentrics.sdk.utils

import com.soywiz.klock.DateTime
import com.usercentrics.sdk.UsercentricsLogger
import com.usercentrics.sdk.models.dataFacade.ConsentAction
import com.usercentrics.sdk.models.dataFacade.ConsentType
import com.usercentrics.sdk.models.dataFacade.DataTransferObject
import com.usercentrics.sdk.models.dataFacade.DataTransferObjectConsent
import com.usercentrics.sdk.models.dataFacade.DataTransferObjectService
import com.usercentrics.sdk.models.dataFacade.DataTransferObjectSettings
import com.usercentrics.sdk.models.settings.ExtendedSettings
import com.usercentrics.sdk.models.settings.Service
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ImplicitReflectionSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.serializer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.truncate

internal const val tcfCmpVersion = 3

internal const val TIME_SECONDS_LENGTH = 10

internal const val applicationVersion = "1.0.0"

/**
 * Yields "SDK-1.0.0".
 */
internal fun getApplicationVersion(): String {
    return "SDK-$applicationVersion"
}

internal fun getTcfCmpVersion(): Int {
    return tcfCmpVersion
}

/**
 * Formats epoch milliseconds as day.month.year and 24-hour hour:minute in the default locale and
 * time zone; toLong drops any fractional milliseconds.
 */
internal fun getFormattedLocalDate(timestamp: Double): String {
    return SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault()).format(Date(timestamp.toLong()))
}

/**
 * Deep copies the list by serializing and deserializing its elements.
 */
@ImplicitReflectionSerializer
internal inline fun <reified T : Any> listDeepCopy(original: List<T>): List<T> {
    val json = Json(JsonConfiguration.Stable)
    // T needs a serializer reachable by reflection, and because the copy goes through a JSON
    // string, only serialized properties carry over.
    val serializer = ListSerializer(T::class.serializer())
    return json.parse(serializer, json.stringify(serializer, original))
}

internal fun mapDataTransferObject(settings: ExtendedSettings,
                                   services: List<Service>,
                                   consentAction: ConsentAction,
                                   consentType: ConsentType,
                                   sessionId: String? = null,
                                   eventTime: Double? = null ): DataTransferObject {

    // The language for the active mode must be present: the !! throws a NullPointerException when
    // those UI settings or their selected language are null.
    val language: String = if (settings.isTcfEnabled) {
        settings.tcfui?.language?.selected!!
    } else {
        settings.ui?.language?.selected!!
    }

    return DataTransferObject(
            applicationVersion = getApplicationVersion(),
            consent = DataTransferObjectConsent(
                    action = consentAction,
                    type = consentType
            ),
            settings = DataTransferObjectSettings(
                    id = settings.id,
                    controllerId = settings.controllerId,
                    referrerControllerId = sessionId ?: "",
                    language = language,
                    version = settings.version
            ),
            services = services.map {
                DataTransferObjectService(
                        id = it.id,
                        name = it.name,
                        status = it.consent.status,
                        version = it.version,
                        processorId = it.processorId
                )
            },
            timestampInSeconds = (eventTime ?: DateTime.nowUnix()).millisToSeconds()
    )
}

/**
 * Divides by 1000 and truncates toward zero, so 1234567.0 ms gives 1234.0 s.
 */
fun Double.millisToSeconds(): Double {
    val result = this.div(1000)
    return truncate(result)
}

fun Double.secondsToMillis(): Double {
    return this * 1000
}

/**
 * Try-parse the given json string, return null on any exception.
 *
 * Any error is reported as a warning to the given logger, if there is one.
 */
fun <T> Json.tryToParse(deserializer: DeserializationStrategy<T>, string: String, usercentricsLogger: UsercentricsLogger? = null): T? {
    // Catching Throwable also swallows Errors, a message-less failure is logged as "Json parse
    // error", and callers cannot tell a failure from a nullable T that parsed to null.
    return try {
        this.parse(deserializer, string)
    } catch (e: Throwable) {
        usercentricsLogger?.warning(e.message ?: "Json parse error", e)
        return null
    }
}

/**
 * The same as [Json.tryToParse], for callers that pass the Json instance as first argument.
 */
@JvmName("tryToParseWithJson")
fun <T> tryToParse(json: Json, deserializer: DeserializationStrategy<T>, string: String, usercentricsLogger: UsercentricsLogger? = null): T? =
    json.tryToParse(deserializer, string, usercentricsLogger)
