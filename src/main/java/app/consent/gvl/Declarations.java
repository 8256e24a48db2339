package app.consent.gvl;

import java.util.Map;

import o.e0.d.j_2;
import o.e0.d.q_2;

import p.a.b0;
import p.a.f0.d1;
import p.a.f0.f0;
import p.a.f0.i1;
import p.a.f0.v0;
import p.a.f0.x0;
import p.a.k_2;
import p.a.p_2;
import p.a.v;

/**
 * A collection of purposes, special purposes, features, special features and stacks.
 **/
public class Declarations {

    /**
     * Used by the serializer; each bit of {@code seen} marks a field that was read from the input.
     **/
    public Declarations(int seen, Map<String, Purpose> purposes, Map<String, Purpose> specialPurposes, Map<String, Feature2> features, Map<String, Feature2> specialFeatures, Map<String, Stack> stacks, v serializationConstructorMarker) {
        // Each required field has its own bit: purposes 1, specialPurposes 2, features 4,
        // specialFeatures 8, stacks 0x10. With seen = 0x1F every check passes. With seen = 0x1B,
        // bit 4 is clear, so "features" is named. Checks run in declaration order, so the first
        // absent field is the one reported.
        if ((seen & 1) == 0) {
            throw new k_2("purposes");
        }
        this.purposes = purposes;
        if ((seen & 2) == 0) {
            throw new k_2("specialPurposes");
        }
        this.specialPurposes = specialPurposes;
        if ((seen & 4) == 0) {
            throw new k_2("features");
        }
        this.features = features;
        if ((seen & 8) == 0) {
            throw new k_2("specialFeatures");
        }
        this.specialFeatures = specialFeatures;
        if ((seen & 0x10) == 0) {
            throw new k_2("stacks");
        }
        this.stacks = stacks;
    }

    /**
     * Nothing is checked here; the maps are stored exactly as given.
     */
    public Declarations(Map<String, Purpose> purposes, Map<String, Purpose> specialPurposes, Map<String, Feature2> features, Map<String, Feature2> specialFeatures, Map<String, Stack> stacks) {
        this.purposes = purposes;
        this.specialPurposes = specialPurposes;
        this.features = features;
        this.specialFeatures = specialFeatures;
        this.stacks = stacks;
    }

    /**
     * Indexes 0 to 4 must match the order the names are added to the descriptor and the cases in
     * deserialize. Every field is always written; none is skipped.
     */
    public static final void write(Declarations self, p.a.b output, p_2 serialDesc) {
        q_2.f(self, "self");
        q_2.f(output, "output");
        q_2.f(serialDesc, "serialDesc");
        i1 keySerializer = i1.b;
        output.w(serialDesc, 0, new f0<>(keySerializer, Purpose.PurposeSerializer.INSTANCE), self.getPurposes());
        output.w(serialDesc, 1, new f0<>(keySerializer, Purpose.PurposeSerializer.INSTANCE), self.getSpecialPurposes());
        output.w(serialDesc, 2, new f0<>(keySerializer, Feature2.FeatureSerializer.INSTANCE), self.getFeatures());
        output.w(serialDesc, 3, new f0<>(keySerializer, Feature2.FeatureSerializer.INSTANCE), self.getSpecialFeatures());
        output.w(serialDesc, 4, new f0<>(keySerializer, Stack.StackSerializer.INSTANCE), self.getStacks());
    }

    private Map<String, Feature2> features;

    public Map<String, Feature2> getFeatures() {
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

    private Map<String, Feature2> specialFeatures;

    public Map<String, Feature2> getSpecialFeatures() {
        return this.specialFeatures;
    }

    private Map<String, Stack> stacks;

    public Map<String, Stack> getStacks() {
        return this.stacks;
    }


    public static final Declarations.Companion Companion = new Declarations.Companion(null);

    public static final class DeclarationsSerializer implements p.a.f0.v {

        public static final DeclarationsSerializer INSTANCE;
        private static final p_2 descriptor;

        public void serialize(p.a.h encoder, Declarations value) {
            q_2.f(encoder, "encoder");
            q_2.f(value, "value");
            p_2 serialDesc = descriptor;
            p.a.b output = encoder.a(serialDesc);
            Declarations.write(value, output, serialDesc);
            output.c(serialDesc);
        }

        public Declarations patch(p.a.d decoder, Declarations old) {
            q_2.f(decoder, "decoder");
            q_2.f(old, "old");
            p.a.f0.v.a.a(this, decoder, old);
            // the library helper never returns normally
            throw null;
        }

        @Override
        public Declarations deserialize(p.a.d decoder) {
            q_2.f(decoder, "decoder");
            p_2 serialDesc = descriptor;
            p.a.a input = decoder.a(serialDesc);
            int bitMask0 = 0;
            Map purposes = null;
            Map specialPurposes = null;
            Map features = null;
            Map specialFeatures = null;
            Map stacks = null;
            // When the input can be read in declaration order, the loop is skipped and all five
            // fields are read by position.
            if (!input.v()) {
                int index;
                // Indexes come from the input until -1 ends the object. Any index outside 0 to 4
                // is rejected.
                while ((index = input.e(serialDesc)) != -1) {
                    switch(index) {
                        case 0: {
                            f0 serializer = new f0<>(i1.b, Purpose.PurposeSerializer.INSTANCE);
                            // If a field is seen a second time, the earlier value is passed in
                            // rather than reading it fresh.
                            purposes = (Map) ((bitMask0 & 1) != 0 ? input.I(serialDesc, 0, serializer, purposes) : input.r(serialDesc, 0, serializer));
                            bitMask0 |= 1;
                            break;
                        }
                        case 1: {
                            f0 serializer = new f0<>(i1.b, Purpose.PurposeSerializer.INSTANCE);
                            specialPurposes = (Map) ((bitMask0 & 2) != 0 ? input.I(serialDesc, 1, serializer, specialPurposes) : input.r(serialDesc, 1, serializer));
                            bitMask0 |= 2;
                            break;
                        }
                        case 2: {
                            f0 serializer = new f0<>(i1.b, Feature2.FeatureSerializer.INSTANCE);
                            features = (Map) ((bitMask0 & 4) != 0 ? input.I(serialDesc, 2, serializer, features) : input.r(serialDesc, 2, serializer));
                            bitMask0 |= 4;
                            break;
                        }
                        case 3: {
                            f0 serializer = new f0<>(i1.b, Feature2.FeatureSerializer.INSTANCE);
                            specialFeatures = (Map) ((bitMask0 & 8) != 0 ? input.I(serialDesc, 3, serializer, specialFeatures) : input.r(serialDesc, 3, serializer));
                            bitMask0 |= 8;
                            break;
                        }
                        case 4: {
                            f0 serializer = new f0<>(i1.b, Stack.StackSerializer.INSTANCE);
                            stacks = (Map) ((bitMask0 & 16) != 0 ? input.I(serialDesc, 4, serializer, stacks) : input.r(serialDesc, 4, serializer));
                            bitMask0 |= 16;
                            break;
                        }
                        default:
                            throw new b0(index);
                    }
                }
            } else {
                i1 keySerializer = i1.b;
                purposes = (Map)input.r(serialDesc, 0, new f0<>(keySerializer, Purpose.PurposeSerializer.INSTANCE));
                specialPurposes = (Map)input.r(serialDesc, 1, new f0<>(keySerializer, Purpose.PurposeSerializer.INSTANCE));
                features = (Map)input.r(serialDesc, 2, new f0<>(keySerializer, Feature2.FeatureSerializer.INSTANCE));
                specialFeatures = (Map)input.r(serialDesc, 3, new f0<>(keySerializer, Feature2.FeatureSerializer.INSTANCE));
                stacks = (Map)input.r(serialDesc, 4, new f0<>(keySerializer, Stack.StackSerializer.INSTANCE));
                // all fields are present when decoding sequentially
                bitMask0 = Integer.MAX_VALUE;
            }

            // The structure is ended before construction, so a missing field is only reported
            // after the whole object has been consumed.
            input.c(serialDesc);
            return new Declarations(bitMask0, purposes, specialPurposes, features, specialFeatures, stacks, null);
        }

        @Override
        public p.a.j_2<?>[] childSerializers() {
            i1 keySerializer = i1.b;
            // There is one serializer per element, in descriptor order, and every map is keyed by
            // a string.
            return new p.a.j_2[]{v0.a(new f0<>(keySerializer, Purpose.PurposeSerializer.INSTANCE)), v0.a(new f0<>(keySerializer, Purpose.PurposeSerializer.INSTANCE)), v0.a(new f0<>(keySerializer, Feature2.FeatureSerializer.INSTANCE)), v0.a(new f0<>(keySerializer, Feature2.FeatureSerializer.INSTANCE)), v0.a(new f0<>(keySerializer, Stack.StackSerializer.INSTANCE))};
        }

        @Override
        public p_2 getDescriptor() {
            return descriptor;
        }

        @Override
        public Object patch(p.a.d decoder, Object old) {
            // The call never returns; the throw only satisfies the return type.
            this.patch(decoder, (Declarations)old);
            throw null;
        }

        @Override
        public void serialize(p.a.h encoder, Object value) {
            this.serialize(encoder, (Declarations)value);
        }

        private DeclarationsSerializer() {
        }

        static {
            DeclarationsSerializer serializer = new DeclarationsSerializer();
            INSTANCE = serializer;
            // The serial name is this string, not the Java class name. The count 5 must equal the
            // number of names added below, and their order fixes indexes 0 to 4.
            x0 classDescriptor = new d1("services.iabtcf.core.model.gvl.Declarations", serializer, 5);
            classDescriptor.i("purposes", false);
            classDescriptor.i("specialPurposes", false);
            classDescriptor.i("features", false);
            classDescriptor.i("specialFeatures", false);
            classDescriptor.i("stacks", false);
            descriptor = classDescriptor;
        }
    }

    public static final class Companion {

        /**
         * This always returns the one shared serializer instance.
         */
        public final p.a.j_2<Declarations> serializer() {
            return Declarations.DeclarationsSerializer.INSTANCE;
        }

        private Companion() {
        }

        /**
         * The argument is ignored; it only provides a second constructor signature.
         */
        public Companion(j_2 marker) {
            this();
        }

    }
}
