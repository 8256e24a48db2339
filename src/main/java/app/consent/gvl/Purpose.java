package app.consent.gvl;

import o.e0.d.q_2;

import p.a.b0;
import p.a.f0.c0;
import p.a.f0.d1;
import p.a.f0.i1;
import p.a.f0.x0;
import p.a.j_2;
import p.a.k_2;
import p.a.p_2;
import p.a.v;

/**
 * A purpose with its id, name and descriptions.
 **/
public final class Purpose {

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
    public Purpose(int seen, String description, String descriptionLegal, int id, String name, v serializationConstructorMarker) {
        // Bits are description 1, descriptionLegal 2, id 4 and name 8, checked in that order. For
        // example, seen = 7 (binary 0111) lacks bit 8, so "name" is reported after the first three
        // fields are already assigned. Integer.MAX_VALUE from sequential decoding passes all four
        // checks.
        if ((seen & 1) == 0) {
            throw new k_2("description");
        } else {
            this.description = description;
            if ((seen & 2) == 0) {
                throw new k_2("descriptionLegal");
            } else {
                this.descriptionLegal = descriptionLegal;
                if ((seen & 4) == 0) {
                    throw new k_2("id");
                } else {
                    this.id = id;
                    if ((seen & 8) == 0) {
                        throw new k_2("name");
                    } else {
                        this.name = name;
                    }
                }
            }
        }
    }

    /**
     * Indexes 0 to 3 must line up with the names added to the descriptor and with the deserialize
     * cases. Only index 2 is written as an int.
     */
    public static final void write(Purpose self, p.a.b output, p_2 serialDesc) {
        q_2.f(self, "self");
        q_2.f(output, "output");
        q_2.f(serialDesc, "serialDesc");
        output.q(serialDesc, 0, self.description);
        output.q(serialDesc, 1, self.descriptionLegal);
        output.f(serialDesc, 2, self.getId());
        output.q(serialDesc, 3, self.getName());
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Purpose) {
                Purpose it = (Purpose)other;
                if (q_2.a(this.description, it.description) && q_2.a(this.descriptionLegal, it.descriptionLegal)
                        && this.getId() == it.getId() && q_2.a(this.getName(), it.getName())) {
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
        int result = (text != null ? text.hashCode() : 0) * 31;
        text = this.descriptionLegal;
        // This uses the same fields and order as equals. A null string counts as 0, and id is
        // added as is between the two multiplications by 31.
        result = ((result + (text != null ? text.hashCode() : 0)) * 31 + this.getId()) * 31;
        text = this.getName();
        return result + (text != null ? text.hashCode() : 0);
    }

    @Override
    public String toString() {
        // The prefix "Purpose" matches the serial name.
        return "Purpose(description=" + this.description + ", descriptionLegal=" + this.descriptionLegal + ", id=" + this.getId() + ", name=" + this.getName() + ")";
    }

    public static final class PurposeSerializer implements p.a.f0.v {

        public static final PurposeSerializer INSTANCE;
        private static final p_2 descriptor;

        public void serialize(p.a.h encoder, Purpose value) {
            q_2.f(encoder, "encoder");
            q_2.f(value, "value");
            p_2 serialDesc = descriptor;
            p.a.b output = encoder.a(serialDesc);
            Purpose.write(value, output, serialDesc);
            output.c(serialDesc);
        }

        public Purpose patch(p.a.d decoder, Purpose old) {
            q_2.f(decoder, "decoder");
            q_2.f(old, "old");
            p.a.f0.v.a.a(this, decoder, old);
            // the library helper never returns normally
            throw null;
        }

        @Override
        public Purpose deserialize(p.a.d decoder) {
            q_2.f(decoder, "decoder");
            p_2 serialDesc = descriptor;
            p.a.a input = decoder.a(serialDesc);
            int bitMask0 = 0;
            String description = null;
            String descriptionLegal = null;
            // The 0 is never returned as a real id: if index 2 is absent, the constructor rejects
            // the object.
            int id = 0;
            String name = null;
            int index;
            if (!input.v()) {
                // A repeated index keeps the last value read, and an index outside 0 to 3 is
                // rejected.
                while ((index = input.e(serialDesc)) != -1) {
                    switch (index) {
                        case 0:
                            description = input.l(serialDesc, 0);
                            bitMask0 |= 1;
                            break;
                        case 1:
                            descriptionLegal = input.l(serialDesc, 1);
                            bitMask0 |= 2;
                            break;
                        case 2:
                            id = input.m(serialDesc, 2);
                            bitMask0 |= 4;
                            break;
                        case 3:
                            name = input.l(serialDesc, 3);
                            bitMask0 |= 8;
                            break;
                        default:
                            throw new b0(index);
                    }
                }
            } else {
                description = input.l(serialDesc, 0);
                descriptionLegal = input.l(serialDesc, 1);
                id = input.m(serialDesc, 2);
                name = input.l(serialDesc, 3);
                // all fields are present when decoding sequentially
                bitMask0 = Integer.MAX_VALUE;
            }

            input.c(serialDesc);
            return new Purpose(bitMask0, description, descriptionLegal, id, name, null);
        }

        @Override
        public j_2<?>[] childSerializers() {
            i1 stringSerializer = i1.b;
            // This follows descriptor order: strings at 0, 1 and 3, and the int id at 2.
            return new j_2[]{stringSerializer, stringSerializer, c0.b, stringSerializer};
        }

        @Override
        public p_2 getDescriptor() {
            return descriptor;
        }

        @Override
        public Object patch(p.a.d decoder, Object old) {
            // The call never returns; the throw only satisfies the return type.
            this.patch(decoder, (Purpose) old);
            throw null;
        }

        @Override
        public void serialize(p.a.h encoder, Object value) {
            this.serialize(encoder, (Purpose) value);
        }

        private PurposeSerializer() {
        }

        static {
            PurposeSerializer serializer = new PurposeSerializer();
            INSTANCE = serializer;
            // The count 4 must equal the number of names added below. Reordering those names
            // shifts the indexes that write and deserialize rely on.
            x0 classDescriptor = new d1("services.iabtcf.core.model.gvl.Purpose", serializer, 4);
            classDescriptor.i("description", false);
            classDescriptor.i("descriptionLegal", false);
            classDescriptor.i("id", false);
            classDescriptor.i("name", false);
            descriptor = classDescriptor;
        }
    }
}
