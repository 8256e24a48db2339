package app.consent.gvl

import kotlinx.serialization.KSerializer

/*
 * Typed forms of the generated serializers of the Java vendor-list classes, so Kotlin
 * @Serializable classes can hold them (the Java serializers are raw, which the plugin reads as a
 * serializer of a nullable type).
 */

@Suppress("UNCHECKED_CAST")
object PurposeKSerializer : KSerializer<Purpose> by (Purpose.PurposeSerializer.INSTANCE as KSerializer<Purpose>)

@Suppress("UNCHECKED_CAST")
object FeatureKSerializer : KSerializer<Feature> by (Feature.FeatureSerializer.INSTANCE as KSerializer<Feature>)

@Suppress("UNCHECKED_CAST")
object StackKSerializer : KSerializer<Stack> by (Stack.StackSerializer.INSTANCE as KSerializer<Stack>)
