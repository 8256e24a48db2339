package com.usercentrics.sdk.models.api

import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.builtins.list
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonInput
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads a field that the aggregator sends either as one string or as an array of strings, and
 * always gives a list (a single string becomes a one-element list, a blank one an empty list).
 */
internal object StringOrListSerializer : KSerializer<List<String>> {
    private val listSerializer = String.serializer().list

    override val descriptor: SerialDescriptor = listSerializer.descriptor

    override fun deserialize(decoder: Decoder): List<String> {
        val input = decoder as? JsonInput ?: return listSerializer.deserialize(decoder)
        return when (val element = input.decodeJson()) {
            is JsonArray -> element.map { it.primitive.content }
            is JsonNull -> listOf()
            is JsonPrimitive -> if (element.content.isBlank()) listOf() else listOf(element.content)
            else -> listOf()
        }
    }

    override fun serialize(encoder: Encoder, value: List<String>) {
        listSerializer.serialize(encoder, value)
    }
}
