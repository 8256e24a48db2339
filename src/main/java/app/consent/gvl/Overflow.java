package app.consent.gvl;

import o.e0.d.q_2;

import p.a.b0;
import p.a.f0.c0;
import p.a.f0.d1;
import p.a.f0.x0;
import p.a.j_2;
import p.a.k_2;
import p.a.p_2;
import p.a.v;

/**
 * Only the serializer constructor exists, so every instance comes from decoding, and httpGetLimit
 * must be present in the input.
 */
public final class Overflow {

    private int httpGetLimit;

    /**
     * Used by the serializer; each bit of {@code seen} marks a field that was read from the input.
     **/
    public Overflow(int seen, int httpGetLimit, v serializationConstructorMarker) {
        // Bit 1 marks httpGetLimit as read. seen = 0 fails, while Integer.MAX_VALUE from
        // sequential decoding passes.
        if ((seen & 1) == 0) {
            throw new k_2("httpGetLimit");
        } else {
            this.httpGetLimit = httpGetLimit;
        }
    }

    public static final void write(Overflow self, p.a.b output, p_2 serialDesc) {
        q_2.f(self, "self");
        q_2.f(output, "output");
        q_2.f(serialDesc, "serialDesc");
        output.f(serialDesc, 0, self.httpGetLimit);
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
        // The limit itself is the hash. This agrees with equals, since that is the only field
        // compared.
        return this.httpGetLimit;
    }

    @Override
    public String toString() {
        return "Overflow(httpGetLimit=" + this.httpGetLimit + ")";
    }

    public static final class OverflowSerializer implements p.a.f0.v {

        public static final OverflowSerializer INSTANCE;
        private static final p_2 descriptor;

        public void serialize(p.a.h encoder, Overflow value) {
            q_2.f(encoder, "encoder");
            q_2.f(value, "value");
            p_2 serialDesc = descriptor;
            p.a.b output = encoder.a(serialDesc);
            Overflow.write(value, output, serialDesc);
            output.c(serialDesc);
        }

        public Overflow patch(p.a.d decoder, Overflow old) {
            q_2.f(decoder, "decoder");
            q_2.f(old, "old");
            p.a.f0.v.a.a(this, decoder, old);
            // the library helper never returns normally
            throw null;
        }

        @Override
        public Overflow deserialize(p.a.d decoder) {
            q_2.f(decoder, "decoder");
            p_2 serialDesc = descriptor;
            p.a.a input = decoder.a(serialDesc);
            // Zero is only a placeholder. If the field never arrives, the constructor rejects the
            // object, so the placeholder is never returned.
            int httpGetLimit = 0;
            int bitMask0 = 0;
            int index;
            if (!input.v()) {
                // Only index 0 is accepted. If it appears more than once, the last value wins.
                while((index = input.e(serialDesc)) != -1) {
                    if (index != 0) {
                        throw new b0(index);
                    }

                    httpGetLimit = input.m(serialDesc, 0);
                    bitMask0 |= 1;
                }
            } else {
                httpGetLimit = input.m(serialDesc, 0);
                // all fields are present when decoding sequentially
                bitMask0 = Integer.MAX_VALUE;
            }

            input.c(serialDesc);
            return new Overflow(bitMask0, httpGetLimit, null);
        }

        @Override
        public j_2<?>[] childSerializers() {
            return new j_2[]{c0.b};
        }

        @Override
        public p_2 getDescriptor() {
            return descriptor;
        }

        @Override
        public Object patch(p.a.d decoder, Object old) {
            // The call never returns; the throw only satisfies the return type.
            this.patch(decoder, (Overflow)old);
            throw null;
        }

        @Override
        public void serialize(p.a.h encoder, Object value) {
            this.serialize(encoder, (Overflow)value);
        }

        private OverflowSerializer() {
        }

        static {
            OverflowSerializer serializer = new OverflowSerializer();
            INSTANCE = serializer;
            // The serial name is this string, with a single element at index 0.
            x0 classDescriptor = new d1("services.iabtcf.core.model.gvl.Overflow", serializer, 1);
            classDescriptor.i("httpGetLimit", false);
            descriptor = classDescriptor;
        }
    }
}
