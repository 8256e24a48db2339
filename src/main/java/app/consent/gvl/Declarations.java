/*
 * Models a container of five string-keyed maps (purposes, special purposes, features, special
 * features and stacks), together with its generated kotlinx.serialization serializer. Encoding
 * goes from serialize to write, which emits the five maps as nullable elements at indexes 0 to 4.
 * Decoding reads those indexes in any order, or all at once in sequential mode, and records each
 * one seen in a bit mask. It then hands the mask to the marker constructor, which rejects the
 * object if any field was never read. The element order in the static descriptor, the bit values,
 * the indexes used in write and deserialize, and the childSerializers array must all stay aligned.
 */
package app.consent.gvl;

import kotlinx.serialization.CompositeDecoder;
import kotlinx.serialization.CompositeEncoder;
import kotlinx.serialization.Decoder;
import kotlinx.serialization.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.KSerializer;
import java.util.Map;


import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.internal.SerialClassDescImpl;
import kotlinx.serialization.internal.LinkedHashMapSerializer;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.internal.NullableSerializerKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.MissingFieldException;
import kotlinx.serialization.SerialDescriptor;
import kotlinx.serialization.SerializationConstructorMarker;

/**
 * A collection of purposes, special purposes, features, special features and stacks.
 **/
public class Declarations {

    /**
     * Used by the serializer; each bit of {@code seen} marks a field that was read from the input.
     **/
    public Declarations(int seen, Map<String, Purpose> purposes, Map<String, Purpose> specialPurposes, Map<String, Feature> features, Map<String, Feature> specialFeatures, Map<String, Stack> stacks, SerializationConstructorMarker serializationConstructorMarker) {
        // The checks run in field order, so the first absent field is the one reported. For
        // example, input without features yields mask 1|2|8|16 = 27, and 27 & 4 is 0. A field that
        // was read but decoded as null still passes, because only presence is checked.
        if ((seen & 1) == 0) {
            throw new MissingFieldException("purposes");
        }
        this.purposes = purposes;
        if ((seen & 2) == 0) {
            throw new MissingFieldException("specialPurposes");
        }
        this.specialPurposes = specialPurposes;
        if ((seen & 4) == 0) {
            throw new MissingFieldException("features");
        }
        this.features = features;
        if ((seen & 8) == 0) {
            throw new MissingFieldException("specialFeatures");
        }
        this.specialFeatures = specialFeatures;
        if ((seen & 0x10) == 0) {
            throw new MissingFieldException("stacks");
        }
        this.stacks = stacks;
    }

    /**
     * This is the direct constructor: it makes no presence or null checks, so any of the five maps
     * may be null.
     */
    public Declarations(Map<String, Purpose> purposes, Map<String, Purpose> specialPurposes, Map<String, Feature> features, Map<String, Feature> specialFeatures, Map<String, Stack> stacks) {
        this.purposes = purposes;
        this.specialPurposes = specialPurposes;
        this.features = features;
        this.specialFeatures = specialFeatures;
        this.stacks = stacks;
    }

    /**
     * Writes the five maps at indexes 0 to 4, in descriptor order. Nullable encoding lets a null
     * map be written without failing. Purposes and special purposes share the Purpose value
     * serializer, while features and special features share the Feature one.
     */
    public static final void write(Declarations self, CompositeEncoder output, SerialDescriptor serialDesc) {
        Intrinsics.checkParameterIsNotNull(self, "self");
        Intrinsics.checkParameterIsNotNull(output, "output");
        Intrinsics.checkParameterIsNotNull(serialDesc, "serialDesc");
        StringSerializer keySerializer = StringSerializer.INSTANCE;
        output.encodeNullableSerializableElement(serialDesc, 0, new LinkedHashMapSerializer<>(keySerializer, Purpose.PurposeSerializer.INSTANCE), self.getPurposes());
        output.encodeNullableSerializableElement(serialDesc, 1, new LinkedHashMapSerializer<>(keySerializer, Purpose.PurposeSerializer.INSTANCE), self.getSpecialPurposes());
        output.encodeNullableSerializableElement(serialDesc, 2, new LinkedHashMapSerializer<>(keySerializer, Feature.FeatureSerializer.INSTANCE), self.getFeatures());
        output.encodeNullableSerializableElement(serialDesc, 3, new LinkedHashMapSerializer<>(keySerializer, Feature.FeatureSerializer.INSTANCE), self.getSpecialFeatures());
        output.encodeNullableSerializableElement(serialDesc, 4, new LinkedHashMapSerializer<>(keySerializer, Stack.StackSerializer.INSTANCE), self.getStacks());
    }

    private Map<String, Feature> features;

    public Map<String, Feature> getFeatures() {
        return this.features;
    }

    private Map<String, Purpose> purposes;

    public Map<String, Purpose> getPurposes() {
        return this.purposes;
    }

    private Map<String, Purpose> specialPurposes;

    public Map<String, Purpose> getSpecialPurposes() {
        return this.specialPurposes;
    }

    private Map<String, Feature> specialFeatures;

    public Map<String, Feature> getSpecialFeatures() {
        return this.specialFeatures;
    }

    private Map<String, Stack> stacks;

    public Map<String, Stack> getStacks() {
        return this.stacks;
    }


    /**
     * Singleton entry point through which callers obtain the serializer for this class.
     */
    public static final Declarations.Companion Companion = new Declarations.Companion(null);

    /**
     * Its single instance and its descriptor are both built once, in the static block at the end
     * of this class.
     */
    public static final class DeclarationsSerializer implements GeneratedSerializer {

        public static final DeclarationsSerializer INSTANCE;
        private static final SerialDescriptor descriptor;

        public void serialize(Encoder encoder, Declarations value) {
            Intrinsics.checkParameterIsNotNull(encoder, "encoder");
            Intrinsics.checkParameterIsNotNull(value, "value");
            SerialDescriptor serialDesc = descriptor;
            // Every element write must happen between beginStructure and endStructure on the same
            // descriptor.
            CompositeEncoder output = encoder.beginStructure(serialDesc);
            Declarations.write(value, output, serialDesc);
            output.endStructure(serialDesc);
        }

        public Declarations patch(Decoder decoder, Declarations old) {
            Intrinsics.checkParameterIsNotNull(decoder, "decoder");
            Intrinsics.checkParameterIsNotNull(old, "old");
            GeneratedSerializer.DefaultImpls.patch(this, decoder, old);
            // the library helper never returns normally
            throw null;
        }

        @Override
        public Declarations deserialize(Decoder decoder) {
            Intrinsics.checkParameterIsNotNull(decoder, "decoder");
            SerialDescriptor serialDesc = descriptor;
            CompositeDecoder input = decoder.beginStructure(serialDesc);
            // Bit values 1, 2, 4, 8 and 16 are set once elements 0 to 4 have been read; the
            // constructor checks them later to detect missing fields.
            int bitMask0 = 0;
            Map purposes = null;
            Map specialPurposes = null;
            Map features = null;
            Map specialFeatures = null;
            Map stacks = null;
            // A decoder that does not promise sequential order reports element indexes one at a
            // time until it returns -1 at the end of the structure.
            if (!input.decodeSequentially()) {
                int index;
                while ((index = input.decodeElementIndex(serialDesc)) != -1) {
                    switch(index) {
                        case 0: {
                            LinkedHashMapSerializer serializer = new LinkedHashMapSerializer<>(StringSerializer.INSTANCE, Purpose.PurposeSerializer.INSTANCE);
                            // If the same key appears again, the map decoded earlier is passed as
                            // the old value to the update call instead of being discarded; only
                            // the first occurrence is decoded plainly.
                            purposes = (Map) ((bitMask0 & 1) != 0 ? input.updateNullableSerializableElement(serialDesc, 0, serializer, purposes) : input.decodeNullableSerializableElement(serialDesc, 0, serializer));
                            bitMask0 |= 1;
                            break;
                        }
                        case 1: {
                            LinkedHashMapSerializer serializer = new LinkedHashMapSerializer<>(StringSerializer.INSTANCE, Purpose.PurposeSerializer.INSTANCE);
                            specialPurposes = (Map) ((bitMask0 & 2) != 0 ? input.updateNullableSerializableElement(serialDesc, 1, serializer, specialPurposes) : input.decodeNullableSerializableElement(serialDesc, 1, serializer));
                            bitMask0 |= 2;
                            break;
                        }
                        case 2: {
                            LinkedHashMapSerializer serializer = new LinkedHashMapSerializer<>(StringSerializer.INSTANCE, Feature.FeatureSerializer.INSTANCE);
                            features = (Map) ((bitMask0 & 4) != 0 ? input.updateNullableSerializableElement(serialDesc, 2, serializer, features) : input.decodeNullableSerializableElement(serialDesc, 2, serializer));
                            bitMask0 |= 4;
                            break;
                        }
                        case 3: {
                            LinkedHashMapSerializer serializer = new LinkedHashMapSerializer<>(StringSerializer.INSTANCE, Feature.FeatureSerializer.INSTANCE);
                            specialFeatures = (Map) ((bitMask0 & 8) != 0 ? input.updateNullableSerializableElement(serialDesc, 3, serializer, specialFeatures) : input.decodeNullableSerializableElement(serialDesc, 3, serializer));
                            bitMask0 |= 8;
                            break;
                        }
                        case 4: {
                            LinkedHashMapSerializer serializer = new LinkedHashMapSerializer<>(StringSerializer.INSTANCE, Stack.StackSerializer.INSTANCE);
                            stacks = (Map) ((bitMask0 & 16) != 0 ? input.updateNullableSerializableElement(serialDesc, 4, serializer, stacks) : input.decodeNullableSerializableElement(serialDesc, 4, serializer));
                            bitMask0 |= 16;
                            break;
                        }
                        default:
                            // Any index outside 0 to 4 aborts decoding of the whole object.
                            throw new UnknownFieldException(index);
                    }
                }
            } else {
                // Sequential mode reads every element once, in index order, so neither the index
                // loop nor per-field bit tracking is needed.
                StringSerializer keySerializer = StringSerializer.INSTANCE;
                purposes = (Map)input.decodeNullableSerializableElement(serialDesc, 0, new LinkedHashMapSerializer<>(keySerializer, Purpose.PurposeSerializer.INSTANCE));
                specialPurposes = (Map)input.decodeNullableSerializableElement(serialDesc, 1, new LinkedHashMapSerializer<>(keySerializer, Purpose.PurposeSerializer.INSTANCE));
                features = (Map)input.decodeNullableSerializableElement(serialDesc, 2, new LinkedHashMapSerializer<>(keySerializer, Feature.FeatureSerializer.INSTANCE));
                specialFeatures = (Map)input.decodeNullableSerializableElement(serialDesc, 3, new LinkedHashMapSerializer<>(keySerializer, Feature.FeatureSerializer.INSTANCE));
                stacks = (Map)input.decodeNullableSerializableElement(serialDesc, 4, new LinkedHashMapSerializer<>(keySerializer, Stack.StackSerializer.INSTANCE));
                // all fields are present when decoding sequentially
                bitMask0 = Integer.MAX_VALUE;
            }

            input.endStructure(serialDesc);
            // Integer.MAX_VALUE has all of bits 1 to 16 set, so every presence check in the
            // constructor succeeds for sequential input. The null marker only selects the
            // serializer constructor.
            return new Declarations(bitMask0, purposes, specialPurposes, features, specialFeatures, stacks, null);
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            StringSerializer keySerializer = StringSerializer.INSTANCE;
            // Returns one serializer per element in index order, each made nullable to match the
            // nullable element reads and writes above.
            return new KSerializer[]{NullableSerializerKt.makeNullable(new LinkedHashMapSerializer<>(keySerializer, Purpose.PurposeSerializer.INSTANCE)), NullableSerializerKt.makeNullable(new LinkedHashMapSerializer<>(keySerializer, Purpose.PurposeSerializer.INSTANCE)), NullableSerializerKt.makeNullable(new LinkedHashMapSerializer<>(keySerializer, Feature.FeatureSerializer.INSTANCE)), NullableSerializerKt.makeNullable(new LinkedHashMapSerializer<>(keySerializer, Feature.FeatureSerializer.INSTANCE)), NullableSerializerKt.makeNullable(new LinkedHashMapSerializer<>(keySerializer, Stack.StackSerializer.INSTANCE))};
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public Object patch(Decoder decoder, Object old) {
            // Casts and delegates to the typed overload, which never returns normally; the throw
            // only satisfies the return type.
            this.patch(decoder, (Declarations)old);
            throw null;
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            // Bridges the untyped interface method to the typed serialize; a value of any other
            // type fails on the cast.
            this.serialize(encoder, (Declarations)value);
        }

        private DeclarationsSerializer() {
        }

        static {
            DeclarationsSerializer serializer = new DeclarationsSerializer();
            INSTANCE = serializer;
            // The element count of 5 must equal the number of addElement calls that follow.
            PluginGeneratedSerialDescriptor classDescriptor = new SerialClassDescImpl("services.iabtcf.core.model.gvl.Declarations", serializer, 5);
            // The order of these calls fixes indexes 0 to 4 used in write and deserialize, and
            // false marks each element as required.
            classDescriptor.addElement("purposes", false);
            classDescriptor.addElement("specialPurposes", false);
            classDescriptor.addElement("features", false);
            classDescriptor.addElement("specialFeatures", false);
            classDescriptor.addElement("stacks", false);
            descriptor = classDescriptor;
        }
    }

    public static final class Companion {

        /**
         * Always returns the same DeclarationsSerializer instance, built in its static block.
         */
        public final KSerializer<Declarations> serializer() {
            return Declarations.DeclarationsSerializer.INSTANCE;
        }

        private Companion() {
        }

        /**
         * Takes a marker it ignores; the static Companion field calls it with null.
         */
        public Companion(Object marker) {
            this();
        }

    }
}
