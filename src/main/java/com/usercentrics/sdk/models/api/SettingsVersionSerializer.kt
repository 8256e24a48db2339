/*
 * Maps ApiSettingsVersion enum constants to and from plain strings, reading names
 * case-insensitively and writing them upper-cased.
 */
package com.usercentrics.sdk.models.api

import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PrimitiveDescriptor
import kotlinx.serialization.PrimitiveKind
import kotlinx.serialization.SerialDescriptor

internal object SettingsVersionSerializer: KSerializer<ApiSettingsVersion> {
    override fun deserialize(decoder: Decoder): ApiSettingsVersion {
        // Upper-casing first lets any letter case decode; a string naming no constant makes
        // valueOf throw IllegalArgumentException.
        return ApiSettingsVersion
            .valueOf(decoder.decodeString().toUpperCase())
    }

    override fun serialize(encoder: Encoder, value: ApiSettingsVersion) {
        encoder.encodeString(value.name.toUpperCase())
    }

    override val descriptor: SerialDescriptor
        get() = PrimitiveDescriptor("SettingsVersion", PrimitiveKind.STRING)
}
