package app.consent.gvl;

import java.util.List;

import o.e0.d.Intrinsics;

import p.a.CompositeDecoder;
import p.a.CompositeEncoder;
import p.a.Decoder;
import p.a.Encoder;
import p.a.KSerializer;
import p.a.MissingFieldException;
import p.a.SerialDescriptor;
import p.a.SerializationConstructorMarker;
import p.a.UnknownFieldException;
import p.a.f0.ArrayListSerializer;
import p.a.f0.GeneratedSerializer;
import p.a.f0.IntSerializer;
import p.a.f0.StringSerializer;
import p.a.f0.d1;
import p.a.f0.x0;

/**
 * Holds one stack entry: two lists of integer ids, a description, an id and a name.
 * StackSerializer builds it through the seenMask constructor, which throws MissingFieldException
 * unless all five fields were read.
 */
public final class Stack {

  private List<Integer> purposes;

  private List<Integer> specialFeatures;

  private String description;

  private int id;

  private String name;

  // Each bit of seenMask marks a field that was present in the input.
  public Stack(int seenMask, List<Integer> purposes, List<Integer> specialFeatures, String description, int id, String name, SerializationConstructorMarker marker) {
    // Bit values are 1 << descriptor index: purposes 1, specialFeatures 2, description 4, id 8,
    // name 16. A mask of 31, or any mask with those five bits set, passes every check.
    if ((seenMask & 1) == 0) {
      throw new MissingFieldException("purposes");
    }
    this.purposes = purposes;
    if ((seenMask & 2) == 0) {
      throw new MissingFieldException("specialFeatures");
    }
    this.specialFeatures = specialFeatures;
    if ((seenMask & 4) == 0) {
      throw new MissingFieldException("description");
    }
    this.description = description;
    if ((seenMask & 8) == 0) {
      throw new MissingFieldException("id");
    }
    this.id = id;
    if ((seenMask & 16) == 0) {
      throw new MissingFieldException("name");
    }
    this.name = name;
  }

  /**
   * The indices 0 to 4 must match the element order declared in StackSerializer's descriptor,
   * because deserialize reads by the same indices.
   */
  public static final void writeSelf(Stack self, CompositeEncoder output, SerialDescriptor serialDesc) {
    Intrinsics.f(self, "self");
    Intrinsics.f(output, "output");
    Intrinsics.f(serialDesc, "serialDesc");
    output.g(serialDesc, 0, new ArrayListSerializer(IntSerializer.b), self.purposes);
    output.g(serialDesc, 1, new ArrayListSerializer(IntSerializer.b), self.specialFeatures);
    output.q(serialDesc, 2, self.description);
    output.f(serialDesc, 3, self.getId());
    output.q(serialDesc, 4, self.getName());
  }

  public final String getDescription() {
    return this.description;
  }

  public int getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public final List<Integer> getPurposes() {
    return this.purposes;
  }

  public final List<Integer> getSpecialFeatures() {
    return this.specialFeatures;
  }

  @Override
  public boolean equals(Object other) {
    if (this != other) {
      if (other instanceof Stack) {
        Stack stack = (Stack)other;
        if (Intrinsics.a(this.purposes, stack.purposes) && Intrinsics.a(this.specialFeatures, stack.specialFeatures) && Intrinsics.a(this.description, stack.description) && this.getId() == stack.getId() && Intrinsics.a(this.getName(), stack.getName())) {
          return true;
        }

        return false;
      }

      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Integer> list = this.purposes;
    int result;
    if (list != null) {
      result = list.hashCode();
    } else {
      result = 0;
    }

    result *= 31;
    list = this.specialFeatures;
    int fieldHash;
    if (list != null) {
      fieldHash = list.hashCode();
    } else {
      fieldHash = 0;
    }

    String text = this.description;
    result = (result + fieldHash) * 31;
    if (text != null) {
      fieldHash = text.hashCode();
    } else {
      fieldHash = 0;
    }

    result = ((result + fieldHash) * 31 + this.getId()) * 31;
    text = this.getName();
    if (text != null) {
      fieldHash = text.hashCode();
    } else {
      fieldHash = 0;
    }

    return result + fieldHash;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Stack(purposes=");
    builder.append(this.purposes);
    builder.append(", specialFeatures=");
    builder.append(this.specialFeatures);
    builder.append(", description=");
    builder.append(this.description);
    builder.append(", id=");
    builder.append(this.getId());
    builder.append(", name=");
    builder.append(this.getName());
    builder.append(")");
    return builder.toString();
  }

  public static final class StackSerializer implements GeneratedSerializer {

    public static final StackSerializer INSTANCE = new StackSerializer();
    private static final SerialDescriptor descriptor;

    static {
      // This order fixes the indices 0 to 4 used by deserialize, writeSelf and childSerializers,
      // and the seenMask bits. Reordering one list without the others shifts every field.
      x0 builder = new d1("services.iabtcf.core.model.gvl.Stack", INSTANCE, 5);
      builder.i("purposes", false);
      builder.i("specialFeatures", false);
      builder.i("description", false);
      builder.i("id", false);
      builder.i("name", false);
      descriptor = builder;
    }

    private StackSerializer() {}

    @Override
    public Stack deserialize(Decoder decoder) {
      Intrinsics.f(decoder, "decoder");
      SerialDescriptor desc = this.getDescriptor();
      CompositeDecoder input = decoder.a(desc);
      List purposes;
      List specialFeatures;
      int id;
      String name;
      String description;
      int seenMask;
      // On this path all five fields are read in index order. seenMask becomes Integer.MAX_VALUE,
      // whose low 31 bits are all set, so every presence check in the constructor passes.
      if (input.v()) {
        IntSerializer intSerializer = IntSerializer.b;
        purposes = input.s(desc, 0, new ArrayListSerializer<>(intSerializer));
        specialFeatures = input.s(desc, 1, new ArrayListSerializer<>(intSerializer));
        description = input.l(desc, 2);
        id = input.m(desc, 3);
        name = input.l(desc, 4);
        seenMask = Integer.MAX_VALUE;
      } else {
        purposes = null;
        specialFeatures = null;
        name = null;
        description = null;
        id = 0;
        seenMask = 0;

        while(true) {
          // The loop runs until index is -1. Any index outside 0 to 4 throws
          // UnknownFieldException, and the fields may arrive in any order.
          int index = input.e(desc);
          if (index == -1) {
            break;
          }

          if (index != 0) {
            if (index != 1) {
              if (index != 2) {
                if (index != 3) {
                  if (index != 4) {
                    throw new UnknownFieldException(index);
                  }

                  name = input.l(desc, 4);
                  seenMask |= 16;
                } else {
                  id = input.m(desc, 3);
                  seenMask |= 8;
                }
              } else {
                description = input.l(desc, 2);
                seenMask |= 4;
              }
            } else {
              ArrayListSerializer listSerializer = new ArrayListSerializer(IntSerializer.b);
              // If specialFeatures already appeared, the earlier list is passed to the new read
              // instead of being dropped.
              if ((seenMask & 2) != 0) {
                specialFeatures = (List)input.o(desc, 1, listSerializer, specialFeatures);
              } else {
                specialFeatures = (List)input.s(desc, 1, listSerializer);
              }

              seenMask |= 2;
            }
          } else {
            ArrayListSerializer listSerializer = new ArrayListSerializer(IntSerializer.b);
            // Same handling as specialFeatures: a repeated purposes field passes along the list
            // read before.
            if ((seenMask & 1) != 0) {
              purposes = (List)input.o(desc, 0, listSerializer, purposes);
            } else {
              purposes = (List)input.s(desc, 0, listSerializer);
            }

            seenMask |= 1;
          }
        }
      }

      // input.c runs before the constructor. A missing required field is therefore reported only
      // after the whole input has been consumed.
      input.c(desc);
      return new Stack(seenMask, purposes, specialFeatures, description, id, name, null);
    }

    public Stack update(Decoder decoder, Stack old) {
      Intrinsics.f(decoder, "decoder");
      Intrinsics.f(old, "old");
      GeneratedSerializer.DefaultImpls.a(this, decoder, old);
      throw null;
    }

    public void serialize(Encoder encoder, Stack value) {
      Intrinsics.f(encoder, "encoder");
      Intrinsics.f(value, "value");
      SerialDescriptor desc = this.getDescriptor();
      CompositeEncoder output = encoder.a(desc);
      Stack.writeSelf(value, output, desc);
      output.c(desc);
    }

    @Override
    public KSerializer<?>[] childSerializers() {
      IntSerializer intSerializer = IntSerializer.b;
      // Entries must follow descriptor order: two integer lists, a string, an int, a string.
      return new KSerializer[]{new ArrayListSerializer(intSerializer), new ArrayListSerializer(intSerializer), StringSerializer.b, intSerializer, StringSerializer.b};
    }

    @Override
    public SerialDescriptor getDescriptor() {
      return descriptor;
    }

    @Override
    public Object patch(Decoder decoder, Object old) {
      update(decoder, (Stack)old);
      throw null;
    }

    @Override
    public void serialize(Encoder encoder, Object value) {
      serialize(encoder, (Stack)value);
    }
  }
}
