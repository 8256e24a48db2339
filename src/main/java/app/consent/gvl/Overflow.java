/*
 * Wraps a single integer, httpGetLimit, as a value object with a generated kotlinx.serialization
 * serializer. The serializer writes it as element 0 through write. deserialize reads it either
 * sequentially or through an index loop, setting bit 1 of a mask once it is seen. It then hands
 * the value and the mask to the marker constructor, which throws if the field was never read.
 * Equality and the hash both depend only on that integer.
 */
package app.consent.gvl;

import kotlinx.serialization.CompositeDecoder;
import kotlinx.serialization.CompositeEncoder;
import kotlinx.serialization.Decoder;
import kotlinx.serialization.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.SerialClassDescImpl;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.MissingFieldException;
import kotlinx.serialization.SerialDescriptor;
import kotlinx.serialization.SerializationConstructorMarker;

public final class Overflow {

    private int httpGetLimit;

    /**
     * Used by the serializer; each bit of {@code seen} marks a field that was read from the input.
     **/
    public Overflow(int seen, int httpGetLimit, SerializationConstructorMarker serializationConstructorMarker) {
        // For example, an empty input object leaves the mask at 0, so construction fails naming
        // httpGetLimit.
        if ((seen & 1) == 0) {
            throw new MissingFieldException("httpGetLimit");
        } else {
            this.httpGetLimit = httpGetLimit;
        }
    }

    public static final void write(Overflow self, CompositeEncoder output, SerialDescriptor serialDesc) {
        Intrinsics.checkParameterIsNotNull(self, "self");
        Intrinsics.checkParameterIsNotNull(output, "output");
        Intrinsics.checkParameterIsNotNull(serialDesc, "serialDesc");
        output.encodeIntElement(serialDesc, 0, self.httpGetLimit);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Overflow) {
                Overflow it = (Overflow)other;
                if (this.httpGetLimit == it.httpGetLimit) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // The hash is the limit itself, so 8000 hashes to 8000. This stays consistent with equals,
        // which compares only that field.
        return this.httpGetLimit;
    }

    @Override
    public String toString() {
        return "Overflow(httpGetLimit=" + this.httpGetLimit + ")";
    }

    public static final class OverflowSerializer implements GeneratedSerializer {

        public static final OverflowSerializer INSTANCE;
        private static final SerialDescriptor descriptor;

        public void serialize(Encoder encoder, Overflow value) {
            Intrinsics.checkParameterIsNotNull(encoder, "encoder");
            Intrinsics.checkParameterIsNotNull(value, "value");
            SerialDescriptor serialDesc = descriptor;
            CompositeEncoder output = encoder.beginStructure(serialDesc);
            Overflow.write(value, output, serialDesc);
            output.endStructure(serialDesc);
        }

        public Overflow patch(Decoder decoder, Overflow old) {
            Intrinsics.checkParameterIsNotNull(decoder, "decoder");
            Intrinsics.checkParameterIsNotNull(old, "old");
            GeneratedSerializer.DefaultImpls.patch(this, decoder, old);
            // the library helper never returns normally
            throw null;
        }

        @Override
        public Overflow deserialize(Decoder decoder) {
            Intrinsics.checkParameterIsNotNull(decoder, "decoder");
            SerialDescriptor serialDesc = descriptor;
            CompositeDecoder input = decoder.beginStructure(serialDesc);
            // The value starts at 0, so only the mask, not the value, shows whether the limit was
            // actually read.
            int httpGetLimit = 0;
            int bitMask0 = 0;
            int index;
            if (!input.decodeSequentially()) {
                // With a single element, any index other than 0 is rejected, and a repeated index
                // 0 replaces the earlier limit.
                while((index = input.decodeElementIndex(serialDesc)) != -1) {
                    if (index != 0) {
                        throw new UnknownFieldException(index);
                    }

                    httpGetLimit = input.decodeIntElement(serialDesc, 0);
                    bitMask0 |= 1;
                }
            } else {
                httpGetLimit = input.decodeIntElement(serialDesc, 0);
                // all fields are present when decoding sequentially
                bitMask0 = Integer.MAX_VALUE;
            }

            input.endStructure(serialDesc);
            // The null marker selects the checking constructor, which throws unless bit 1 is set.
            return new Overflow(bitMask0, httpGetLimit, null);
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            // The only element is an int, so a single int serializer is returned.
            return new KSerializer[]{IntSerializer.INSTANCE};
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public Object patch(Decoder decoder, Object old) {
            // Casts and delegates to the typed patch; this throw is only reached if that call
            // returns, which the helper never does.
            this.patch(decoder, (Overflow)old);
            throw null;
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            // Bridges the untyped interface method to the typed serialize; a value of any other
            // type fails on the cast.
            this.serialize(encoder, (Overflow)value);
        }

        private OverflowSerializer() {
        }

        static {
            OverflowSerializer serializer = new OverflowSerializer();
            INSTANCE = serializer;
            // Builds a descriptor with one required element at index 0, matching the index used in
            // write and deserialize.
            PluginGeneratedSerialDescriptor classDescriptor = new SerialClassDescImpl("services.iabtcf.core.model.gvl.Overflow", serializer, 1);
            classDescriptor.addElement("httpGetLimit", false);
            descriptor = classDescriptor;
        }
    }
}
