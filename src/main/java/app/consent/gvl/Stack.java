/*
 * Holds one stack entry, made of two integer lists, a description, an integer id and a name, and
 * converts it to and from kotlinx.serialization's structured encoders through the nested
 * StackSerializer. Decoding fills locals and a bit mask recording which of the five elements were
 * read, then hands both to the masked constructor, which rejects any element left unread. Encoding
 * goes through writeSelf, which emits the five elements by the same index order the static
 * descriptor declares. equals, hashCode and toString cover all five fields in that order. Element
 * indexes 0 to 4 must stay aligned across the descriptor, writeSelf, deserialize and
 * childSerializers.
 */
package app.consent.gvl;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.CompositeDecoder;
import kotlinx.serialization.CompositeEncoder;
import kotlinx.serialization.Decoder;
import kotlinx.serialization.Encoder;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.MissingFieldException;
import kotlinx.serialization.SerialDescriptor;
import kotlinx.serialization.SerializationConstructorMarker;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.internal.SerialClassDescImpl;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

@kotlinx.serialization.Serializable(with = StackKSerializer.class)
public final class Stack {

  /**
   * Element 0 in the descriptor; decoding builds it with ArrayListSerializer over IntSerializer,
   * so it holds boxed Integers, and equals compares it with List equality.
   */
  private List<Integer> purposes;

  private List<Integer> specialFeatures;

  private String description;

  /**
   * Element 3, a primitive int, so unlike the other fields it cannot be null; the indexed decoding
   * loop holds it at 0 until the element is read.
   */
  private int id;

  private String name;

  // Each bit of seenMask marks a field that was present in the input.
  public Stack(int seenMask, List<Integer> purposes, List<Integer> specialFeatures, String description, int id, String name, SerializationConstructorMarker marker) {
    // Checks run in element order, so when several fields are absent the exception names the
    // lowest-indexed one; for example a mask of 29 (1+4+8+16) passes bit 1, fails bit 2 and throws
    // for specialFeatures even though nothing else is missing.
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
   * Writes the five elements at indexes 0 to 4, between the beginStructure and endStructure calls
   * that serialize makes; every field is written and none is treated as optional. The descriptor
   * passed in must be StackSerializer's, so that each index maps to the element name declared
   * there.
   */
  public static final void writeSelf(Stack self, CompositeEncoder output, SerialDescriptor serialDesc) {
    Intrinsics.checkParameterIsNotNull(self, "self");
    Intrinsics.checkParameterIsNotNull(output, "output");
    Intrinsics.checkParameterIsNotNull(serialDesc, "serialDesc");
    output.encodeSerializableElement(serialDesc, 0, new ArrayListSerializer(IntSerializer.INSTANCE), self.purposes);
    output.encodeSerializableElement(serialDesc, 1, new ArrayListSerializer(IntSerializer.INSTANCE), self.specialFeatures);
    output.encodeStringElement(serialDesc, 2, self.description);
    output.encodeIntElement(serialDesc, 3, self.getId());
    output.encodeStringElement(serialDesc, 4, self.getName());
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
    // Identity returns true at once; otherwise every field must match, lists by List.equals and
    // strings through Intrinsics.areEqual, which also counts two nulls as equal.
    if (this != other) {
      if (other instanceof Stack) {
        Stack stack = (Stack)other;
        if (Intrinsics.areEqual(this.purposes, stack.purposes) && Intrinsics.areEqual(this.specialFeatures, stack.specialFeatures) && Intrinsics.areEqual(this.description, stack.description) && this.getId() == stack.getId() && Intrinsics.areEqual(this.getName(), stack.getName())) {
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
    // Folds the fields in equals order with the multiply-by-31 scheme, counting a null field as 0;
    // for example null lists, a null description and name, and id 5 give ((0*31+0)*31+5)*31 = 155,
    // plus 0 for the name, so 155 is returned.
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
    // Lists all five fields in declaration order, printing a null field as null.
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

  /**
   * Singleton serializer that pairs the static descriptor with the decode and encode logic below;
   * the constructor is private, so INSTANCE is the only way to reach it.
   */
  public static final class StackSerializer implements GeneratedSerializer {

    /**
     * Must stay above the static block, which passes INSTANCE into the descriptor; Java runs
     * static initialisers in text order, so moving this line below the block would hand the
     * descriptor null.
     */
    public static final StackSerializer INSTANCE = new StackSerializer();
    private static final SerialDescriptor descriptor;

    static {
      // The 5 equals the number of addElement calls that follow; each call's position becomes the
      // element index used by writeSelf and deserialize, and false marks the element as required.
      PluginGeneratedSerialDescriptor builder = new SerialClassDescImpl("services.iabtcf.core.model.gvl.Stack", INSTANCE, 5);
      builder.addElement("purposes", false);
      builder.addElement("specialFeatures", false);
      builder.addElement("description", false);
      builder.addElement("id", false);
      builder.addElement("name", false);
      descriptor = builder;
    }

    private StackSerializer() {}

    @Override
    public Stack deserialize(Decoder decoder) {
      Intrinsics.checkParameterIsNotNull(decoder, "decoder");
      SerialDescriptor desc = this.getDescriptor();
      CompositeDecoder input = decoder.beginStructure(desc);
      List purposes;
      List specialFeatures;
      int id;
      String name;
      String description;
      int seenMask;
      // Sequential decoding reads all five elements in fixed order without asking for indexes, so
      // every field is known to be present and the mask is set to Integer.MAX_VALUE, which passes
      // every constructor check.
      if (input.decodeSequentially()) {
        IntSerializer intSerializer = IntSerializer.INSTANCE;
        purposes = input.decodeSerializableElement(desc, 0, new ArrayListSerializer<>(intSerializer));
        specialFeatures = input.decodeSerializableElement(desc, 1, new ArrayListSerializer<>(intSerializer));
        description = input.decodeStringElement(desc, 2);
        id = input.decodeIntElement(desc, 3);
        name = input.decodeStringElement(desc, 4);
        seenMask = Integer.MAX_VALUE;
      } else {
        // Indexed decoding: fields start at null or 0 and the mask at 0, and reading each element
        // sets its bit.
        purposes = null;
        specialFeatures = null;
        name = null;
        description = null;
        id = 0;
        seenMask = 0;

        while(true) {
          // Yields the next element's index in whatever order the input holds, or -1 once the
          // structure is exhausted; an index outside 0 to 4 ends decoding with
          // UnknownFieldException.
          int index = input.decodeElementIndex(desc);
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

                  name = input.decodeStringElement(desc, 4);
                  seenMask |= 16;
                } else {
                  id = input.decodeIntElement(desc, 3);
                  seenMask |= 8;
                }
              } else {
                description = input.decodeStringElement(desc, 2);
                seenMask |= 4;
              }
            } else {
              ArrayListSerializer listSerializer = new ArrayListSerializer(IntSerializer.INSTANCE);
              // A repeated list element is merged into the list already read through
              // updateSerializableElement instead of replacing it, whereas the string and int
              // branches above simply overwrite.
              if ((seenMask & 2) != 0) {
                specialFeatures = (List)input.updateSerializableElement(desc, 1, listSerializer, specialFeatures);
              } else {
                specialFeatures = (List)input.decodeSerializableElement(desc, 1, listSerializer);
              }

              seenMask |= 2;
            }
          } else {
            ArrayListSerializer listSerializer = new ArrayListSerializer(IntSerializer.INSTANCE);
            if ((seenMask & 1) != 0) {
              purposes = (List)input.updateSerializableElement(desc, 0, listSerializer, purposes);
            } else {
              purposes = (List)input.decodeSerializableElement(desc, 0, listSerializer);
            }

            seenMask |= 1;
          }
        }
      }

      // endStructure runs before construction, so a missing field is reported only after the whole
      // structure has been consumed, when the constructor throws MissingFieldException for the
      // first required bit still clear.
      input.endStructure(desc);
      return new Stack(seenMask, purposes, specialFeatures, description, id, name, null);
    }

    public Stack update(Decoder decoder, Stack old) {
      Intrinsics.checkParameterIsNotNull(decoder, "decoder");
      Intrinsics.checkParameterIsNotNull(old, "old");
      GeneratedSerializer.DefaultImpls.patch(this, decoder, old);
      throw null;
    }

    /**
     * Wraps writeSelf in beginStructure and endStructure, using the shared static descriptor for
     * both.
     */
    public void serialize(Encoder encoder, Stack value) {
      Intrinsics.checkParameterIsNotNull(encoder, "encoder");
      Intrinsics.checkParameterIsNotNull(value, "value");
      SerialDescriptor desc = this.getDescriptor();
      CompositeEncoder output = encoder.beginStructure(desc);
      Stack.writeSelf(value, output, desc);
      output.endStructure(desc);
    }

    @Override
    public KSerializer<?>[] childSerializers() {
      IntSerializer intSerializer = IntSerializer.INSTANCE;
      return new KSerializer[]{new ArrayListSerializer(intSerializer), new ArrayListSerializer(intSerializer), StringSerializer.INSTANCE, intSerializer, StringSerializer.INSTANCE};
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
      // Bridge for the untyped interface method; a value that is not a Stack fails the cast with
      // ClassCastException.
      serialize(encoder, (Stack)value);
    }
  }
}
