/*
 * Abstract model of a purpose with an id, name, description and legal description, each exposed as
 * an abstract getter and setter pair that subclasses must store. Serialization goes through the
 * companion's polymorphic serializer, so the concrete subclass decides what is written. The base
 * class itself contributes no serialized fields.
 */
package com.usercentrics.sdk.services.tcf.interfaces;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import kotlinx.serialization.CompositeEncoder;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.PolymorphicSerializer;
import kotlinx.serialization.SerialDescriptor;
import kotlinx.serialization.SerializationConstructorMarker;

public abstract class BasePurpose {
    public static final Companion Companion = new Companion(null);

    public BasePurpose() {
    }

    // constructor used by the generated serializer
    public BasePurpose(int seen, SerializationConstructorMarker serializationConstructorMarker) {
    }

    public abstract String getDescription();

    public abstract String getDescriptionLegal();

    public abstract int getId();

    public abstract String getName();

    public abstract void setDescription(String description);

    public abstract void setDescriptionLegal(String descriptionLegal);

    public abstract void setId(int id);

    public abstract void setName(String name);

    /**
     * Writes nothing to the encoder after its null checks, because the base class declares no
     * fields; a subclass's own serializer writes its properties.
     */
    public static final void write$Self(BasePurpose basePurpose, CompositeEncoder encoder, SerialDescriptor serialDescriptor) {
        Intrinsics.checkParameterIsNotNull(basePurpose, "self");
        Intrinsics.checkParameterIsNotNull(encoder, "output");
        Intrinsics.checkParameterIsNotNull(serialDescriptor, "serialDesc");
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * A new PolymorphicSerializer is built on each call; it picks the concrete subclass's
         * serializer at runtime and needs that subclass to be registered.
         */
        public final KSerializer<BasePurpose> serializer() {
            return new PolymorphicSerializer<>(Reflection.getOrCreateKotlinClass(BasePurpose.class));
        }
    }
}
