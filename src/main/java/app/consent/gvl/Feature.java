/*
 * Models a feature record made of two description strings, an integer id and a name, along with
 * its generated kotlinx.serialization serializer. Serializing goes through write, which emits the
 * four values at element indexes 0 to 3. Deserializing collects them in any order into locals and
 * tracks which were seen in a bit mask. It then passes everything to the marker constructor, which
 * throws for the first missing field. The descriptor built in the static block fixes the element
 * names and indexes that write, deserialize and childSerializers rely on.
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
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.MissingFieldException;
import kotlinx.serialization.SerialDescriptor;
import kotlinx.serialization.SerializationConstructorMarker;

/**
 * A feature with its id, name and descriptions.
 **/
@kotlinx.serialization.Serializable(with = FeatureKSerializer.class)
public final class Feature {

    private String description;

    public final String getDescription() {
        return this.description;
    }

    private String descriptionLegal;

    public final String getDescriptionLegal() {
        return this.descriptionLegal;
    }

    private int id;

    public int getId() {
        return this.id;
    }

    private String name;

    public String getName() {
        return this.name;
    }

    /**
     * Used by the serializer; each bit of {@code seen} marks a field that was read from the input.
     **/
    public Feature(int seen, String description, String descriptionLegal, int id, String name, SerializationConstructorMarker serializationConstructorMarker) {
        // The nested checks follow field order (description, descriptionLegal, id, name), so only
        // the first missing field is reported. For example, mask 13 (1|4|8) lacks bit 2 and fails
        // on descriptionLegal.
        if ((seen & 1) == 0) {
            throw new MissingFieldException("description");
        } else {
            this.description = description;
            if ((seen & 2) == 0) {
                throw new MissingFieldException("descriptionLegal");
            } else {
                this.descriptionLegal = descriptionLegal;
                if ((seen & 4) == 0) {
                    throw new MissingFieldException("id");
                } else {
                    this.id = id;
                    if ((seen & 8) == 0) {
                        throw new MissingFieldException("name");
                    } else {
                        this.name = name;
                    }
                }
            }
        }
    }

    public static final void write(Feature self, CompositeEncoder output, SerialDescriptor serialDesc) {
        Intrinsics.checkParameterIsNotNull(self, "self");
        Intrinsics.checkParameterIsNotNull(output, "output");
        Intrinsics.checkParameterIsNotNull(serialDesc, "serialDesc");
        // Element order here must match the descriptor: description is 0, descriptionLegal 1, id 2
        // and name 3.
        output.encodeStringElement(serialDesc, 0, self.description);
        output.encodeStringElement(serialDesc, 1, self.descriptionLegal);
        output.encodeIntElement(serialDesc, 2, self.getId());
        output.encodeStringElement(serialDesc, 3, self.getName());
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Feature) {
                Feature it = (Feature)other;
                // Compares the three strings null-safely and the id as a plain int.
                if (Intrinsics.areEqual(this.description, it.description) && Intrinsics.areEqual(this.descriptionLegal, it.descriptionLegal) && this.getId() == it.getId() && Intrinsics.areEqual(this.getName(), it.getName())) {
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
        String text = this.description;
        // Combines description, descriptionLegal, id and name with multiplier 31, with a null
        // string counting as 0. For example, null descriptions, id 5 and a null name give
        // ((0*31+0)*31+5)*31+0 = 155.
        int result = (text != null ? text.hashCode() : 0) * 31;
        text = this.descriptionLegal;
        result = ((result + (text != null ? text.hashCode() : 0)) * 31 + this.getId()) * 31;
        text = this.getName();
        return result + (text != null ? text.hashCode() : 0);
    }

    @Override
    public String toString() {
        // This prints "Feature", the class name, not the full serial name.
        return "Feature(description=" + this.description + ", descriptionLegal=" + this.descriptionLegal + ", id=" + this.getId() + ", name=" + this.getName() + ")";
    }

    public static final class FeatureSerializer implements GeneratedSerializer {

        public static final FeatureSerializer INSTANCE;
        private static final SerialDescriptor descriptor;

        public void serialize(Encoder encoder, Feature value) {
            Intrinsics.checkParameterIsNotNull(encoder, "encoder");
            Intrinsics.checkParameterIsNotNull(value, "value");
            SerialDescriptor serialDesc = descriptor;
            CompositeEncoder output = encoder.beginStructure(serialDesc);
            Feature.write(value, output, serialDesc);
            output.endStructure(serialDesc);
        }

        public Feature patch(Decoder decoder, Feature old) {
            Intrinsics.checkParameterIsNotNull(decoder, "decoder");
            Intrinsics.checkParameterIsNotNull(old, "old");
            GeneratedSerializer.DefaultImpls.patch(this, decoder, old);
            // the library helper never returns normally
            throw null;
        }

        @Override
        public Feature deserialize(Decoder decoder) {
            Intrinsics.checkParameterIsNotNull(decoder, "decoder");
            SerialDescriptor serialDesc = descriptor;
            CompositeDecoder input = decoder.beginStructure(serialDesc);
            // Bits 1, 2, 4 and 8 record description, descriptionLegal, id and name. Because id
            // starts at 0, only its bit tells an unread id apart from a real 0.
            int bitMask0 = 0;
            String description = null;
            String descriptionLegal = null;
            int id = 0;
            String name = null;
            int index;
            if (!input.decodeSequentially()) {
                // A repeated index overwrites the earlier value and sets the same bit again.
                while((index = input.decodeElementIndex(serialDesc)) != -1) {
                    switch(index) {
                        case 0:
                            description = input.decodeStringElement(serialDesc, 0);
                            bitMask0 |= 1;
                            break;
                        case 1:
                            descriptionLegal = input.decodeStringElement(serialDesc, 1);
                            bitMask0 |= 2;
                            break;
                        case 2:
                            id = input.decodeIntElement(serialDesc, 2);
                            bitMask0 |= 4;
                            break;
                        case 3:
                            name = input.decodeStringElement(serialDesc, 3);
                            bitMask0 |= 8;
                            break;
                        default:
                            // Any index outside 0 to 3 aborts decoding.
                            throw new UnknownFieldException(index);
                    }
                }
            } else {
                description = input.decodeStringElement(serialDesc, 0);
                descriptionLegal = input.decodeStringElement(serialDesc, 1);
                id = input.decodeIntElement(serialDesc, 2);
                name = input.decodeStringElement(serialDesc, 3);
                // all fields are present when decoding sequentially
                bitMask0 = Integer.MAX_VALUE;
            }

            input.endStructure(serialDesc);
            // The null marker selects the checking constructor, where the mask decides whether the
            // object is accepted.
            return new Feature(bitMask0, description, descriptionLegal, id, name, null);
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            // Lists the element serializers in index order: string, string, int, string.
            return new KSerializer[]{stringSerializer, stringSerializer, IntSerializer.INSTANCE, stringSerializer};
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public Object patch(Decoder decoder, Object old) {
            // Casts and delegates to the typed patch; this throw is only reached if that call
            // returns, which the helper never does.
            this.patch(decoder, (Feature)old);
            throw null;
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            // Bridges the untyped interface method to the typed serialize; a value of any other
            // type fails on the cast.
            this.serialize(encoder, (Feature)value);
        }

        private FeatureSerializer() {
        }

        static {
            FeatureSerializer serializer = new FeatureSerializer();
            INSTANCE = serializer;
            // Declares four elements, named and ordered by the addElement calls below, with none
            // of them optional.
            PluginGeneratedSerialDescriptor classDescriptor = new SerialClassDescImpl("services.iabtcf.core.model.gvl.Feature", serializer, 4);
            classDescriptor.addElement("description", false);
            classDescriptor.addElement("descriptionLegal", false);
            classDescriptor.addElement("id", false);
            classDescriptor.addElement("name", false);
            descriptor = classDescriptor;
        }
    }
}
