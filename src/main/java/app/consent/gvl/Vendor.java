/*
 * Holds one vendor entry: six integer lists, a policy URL, an optional deleted date, an optional
 * Overflow, an id and a name. The nested VendorSerializer converts it to and from
 * kotlinx.serialization's encoders. Decoding collects each element and sets one bit per element in
 * a mask, and the masked constructor then throws for any of the nine required fields left unset
 * and uses null for the two optional ones. Encoding goes through writeSelf, which emits elements 0
 * to 10 in descriptor order and skips a null optional element unless the encoder asks for
 * defaults. The descriptor, writeSelf, deserialize and childSerializers must keep the same eleven
 * indexes.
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
import kotlinx.serialization.internal.NullableSerializerKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public final class Vendor {

  /**
   * Element 0; like the other five list fields, it is decoded with ArrayListSerializer over
   * IntSerializer and compared with List equality.
   */
  private List<Integer> purposes;

  private List<Integer> legIntPurposes;

  private List<Integer> flexiblePurposes;

  private List<Integer> specialPurposes;

  private List<Integer> features;

  private List<Integer> specialFeatures;

  private String policyUrl;

  /**
   * Element 7: null when absent from the input, and in that case left out on output unless the
   * encoder requests defaults.
   */
  private String deletedDate;

  /**
   * Element 8, handled like deletedDate but read and written through Overflow.OverflowSerializer.
   */
  private Overflow overflow;

  /**
   * Element 9, a primitive that the indexed decoding loop holds at 0 until it is read; the
   * constructor still requires its bit.
   */
  private int id;

  private String name;

  // Each bit of seenMask marks a field that was present in the input; deletedDate and overflow are optional.
  public Vendor(int seenMask, List<Integer> purposes, List<Integer> legIntPurposes, List<Integer> flexiblePurposes, List<Integer> specialPurposes, List<Integer> features, List<Integer> specialFeatures, String policyUrl, String deletedDate, Overflow overflow, int id, String name, SerializationConstructorMarker marker) {
    // Required checks run in element order, so the exception names the lowest-indexed missing
    // field; for example a mask that lacks 64 throws for policyUrl before id or name are looked
    // at, and a mask of 1919 (bits for elements 0 to 6, 8, 9 and 10) passes every check and only
    // sets deletedDate to null.
    if ((seenMask & 1) == 0) {
      throw new MissingFieldException("purposes");
    }
    this.purposes = purposes;
    if ((seenMask & 2) == 0) {
      throw new MissingFieldException("legIntPurposes");
    }
    this.legIntPurposes = legIntPurposes;
    if ((seenMask & 4) == 0) {
      throw new MissingFieldException("flexiblePurposes");
    }
    this.flexiblePurposes = flexiblePurposes;
    if ((seenMask & 8) == 0) {
      throw new MissingFieldException("specialPurposes");
    }
    this.specialPurposes = specialPurposes;
    if ((seenMask & 16) == 0) {
      throw new MissingFieldException("features");
    }
    this.features = features;
    if ((seenMask & 32) == 0) {
      throw new MissingFieldException("specialFeatures");
    }
    this.specialFeatures = specialFeatures;
    if ((seenMask & 64) == 0) {
      throw new MissingFieldException("policyUrl");
    }
    this.policyUrl = policyUrl;
    // When bit 128 or 256 is clear, whatever was passed for that field is discarded and null is
    // stored instead, so callers may pass any value there.
    if ((seenMask & 128) != 0) {
      this.deletedDate = deletedDate;
    } else {
      this.deletedDate = null;
    }
    if ((seenMask & 256) != 0) {
      this.overflow = overflow;
    } else {
      this.overflow = null;
    }
    if ((seenMask & 512) == 0) {
      throw new MissingFieldException("id");
    }
    this.id = id;
    if ((seenMask & 1024) == 0) {
      throw new MissingFieldException("name");
    }
    this.name = name;
  }

  /**
   * The six lists, policyUrl, id and name are always written; elements 7 and 8 go through the
   * nullable encoders. When one of them is skipped because it is null, the decoding side yields
   * null for the absent element, the same value that caused it to be skipped.
   */
  public static final void writeSelf(Vendor self, CompositeEncoder output, SerialDescriptor serialDesc) {
    Intrinsics.checkParameterIsNotNull(self, "self");
    Intrinsics.checkParameterIsNotNull(output, "output");
    Intrinsics.checkParameterIsNotNull(serialDesc, "serialDesc");
    IntSerializer intSerializer = IntSerializer.INSTANCE;
    output.encodeSerializableElement(serialDesc, 0, new ArrayListSerializer(intSerializer), self.purposes);
    output.encodeSerializableElement(serialDesc, 1, new ArrayListSerializer(intSerializer), self.legIntPurposes);
    output.encodeSerializableElement(serialDesc, 2, new ArrayListSerializer(intSerializer), self.flexiblePurposes);
    output.encodeSerializableElement(serialDesc, 3, new ArrayListSerializer(intSerializer), self.specialPurposes);
    output.encodeSerializableElement(serialDesc, 4, new ArrayListSerializer(intSerializer), self.features);
    output.encodeSerializableElement(serialDesc, 5, new ArrayListSerializer(intSerializer), self.specialFeatures);
    output.encodeStringElement(serialDesc, 6, self.policyUrl);
    // Optional fields are written only when set or when the encoder asks for defaults.
    if (!Intrinsics.areEqual((Object)self.deletedDate, (Object)null) || output.shouldEncodeElementDefault(serialDesc, 7)) {
      output.encodeNullableSerializableElement(serialDesc, 7, StringSerializer.INSTANCE, self.deletedDate);
    }

    if (!Intrinsics.areEqual(self.overflow, (Object)null) || output.shouldEncodeElementDefault(serialDesc, 8)) {
      output.encodeNullableSerializableElement(serialDesc, 8, Overflow.OverflowSerializer.INSTANCE, self.overflow);
    }

    output.encodeIntElement(serialDesc, 9, self.getId());
    output.encodeStringElement(serialDesc, 10, self.getName());
  }

  public final String getDeletedDate() {
    return this.deletedDate;
  }

  public final List<Integer> getFeatures() {
    return this.features;
  }

  public final List<Integer> getFlexiblePurposes() {
    return this.flexiblePurposes;
  }

  public int getId() {
    return this.id;
  }

  public final List<Integer> getLegIntPurposes() {
    return this.legIntPurposes;
  }

  @Override
  public boolean equals(Object other) {
    // All eleven fields must match, with the two optional fields compared null-safe through
    // Intrinsics.areEqual, so a Vendor whose deletedDate was never in the input equals one whose
    // deletedDate was decoded as an explicit null.
    if (this != other) {
      if (other instanceof Vendor) {
        Vendor vendor = (Vendor)other;
        if (Intrinsics.areEqual(this.purposes, vendor.purposes) && Intrinsics.areEqual(this.legIntPurposes, vendor.legIntPurposes) && Intrinsics.areEqual(this.flexiblePurposes, vendor.flexiblePurposes) && Intrinsics.areEqual(this.specialPurposes, vendor.specialPurposes) && Intrinsics.areEqual(this.features, vendor.features) && Intrinsics.areEqual(this.specialFeatures, vendor.specialFeatures) && Intrinsics.areEqual(this.policyUrl, vendor.policyUrl) && Intrinsics.areEqual(this.deletedDate, vendor.deletedDate) && Intrinsics.areEqual(this.overflow, vendor.overflow) && this.getId() == vendor.getId() && Intrinsics.areEqual(this.getName(), vendor.getName())) {
          return true;
        }

        return false;
      }

      return false;
    }

    return true;
  }

  public String getName() {
    return this.name;
  }

  public final String getPolicyUrl() {
    return this.policyUrl;
  }

  public final List<Integer> getPurposes() {
    return this.purposes;
  }

  @Override
  public int hashCode() {
    // Same multiply-by-31 fold in equals order, with a null field counting as 0; nameHash starts
    // at 0 and is replaced only for a non-null name. With every reference field null and id 7, the
    // result stays 0 through overflow, then becomes ((0*31+0)*31+7)*31 = 217, which is returned.
    List<Integer> list = this.purposes;
    int nameHash = 0;
    int result;
    if (list != null) {
      result = list.hashCode();
    } else {
      result = 0;
    }

    result *= 31;
    list = this.legIntPurposes;
    int fieldHash;
    if (list != null) {
      fieldHash = list.hashCode();
    } else {
      fieldHash = 0;
    }

    result = (result + fieldHash) * 31;
    list = this.flexiblePurposes;
    if (list != null) {
      fieldHash = list.hashCode();
    } else {
      fieldHash = 0;
    }

    result = (result + fieldHash) * 31;
    list = this.specialPurposes;
    if (list != null) {
      fieldHash = list.hashCode();
    } else {
      fieldHash = 0;
    }

    result = (result + fieldHash) * 31;
    list = this.features;
    if (list != null) {
      fieldHash = list.hashCode();
    } else {
      fieldHash = 0;
    }

    result = (result + fieldHash) * 31;
    list = this.specialFeatures;
    if (list != null) {
      fieldHash = list.hashCode();
    } else {
      fieldHash = 0;
    }

    result = (result + fieldHash) * 31;
    String text = this.policyUrl;
    if (text != null) {
      fieldHash = text.hashCode();
    } else {
      fieldHash = 0;
    }

    result = (result + fieldHash) * 31;
    text = this.deletedDate;
    if (text != null) {
      fieldHash = text.hashCode();
    } else {
      fieldHash = 0;
    }

    Overflow overflow = this.overflow;
    // deletedDate's hash is added here and its multiply by 31 happens in the next combined
    // statement, which gives the same fold as the earlier fields.
    result += fieldHash;
    if (overflow != null) {
      fieldHash = overflow.hashCode();
    } else {
      fieldHash = 0;
    }

    result = ((result * 31 + fieldHash) * 31 + this.getId()) * 31;
    text = this.getName();
    if (text != null) {
      nameHash = text.hashCode();
    }

    return result + nameHash;
  }

  public final List<Integer> getSpecialFeatures() {
    return this.specialFeatures;
  }

  public final List<Integer> getSpecialPurposes() {
    return this.specialPurposes;
  }

  @Override
  public String toString() {
    // Prints all eleven fields in declaration order; an absent optional field appears as null.
    StringBuilder builder = new StringBuilder();
    builder.append("Vendor(purposes=");
    builder.append(this.purposes);
    builder.append(", legIntPurposes=");
    builder.append(this.legIntPurposes);
    builder.append(", flexiblePurposes=");
    builder.append(this.flexiblePurposes);
    builder.append(", specialPurposes=");
    builder.append(this.specialPurposes);
    builder.append(", features=");
    builder.append(this.features);
    builder.append(", specialFeatures=");
    builder.append(this.specialFeatures);
    builder.append(", policyUrl=");
    builder.append(this.policyUrl);
    builder.append(", deletedDate=");
    builder.append(this.deletedDate);
    builder.append(", overflow=");
    builder.append(this.overflow);
    builder.append(", id=");
    builder.append(this.getId());
    builder.append(", name=");
    builder.append(this.getName());
    builder.append(")");
    return builder.toString();
  }

  /**
   * Singleton serializer for Vendor; the constructor is private, so INSTANCE is the only way to
   * reach it.
   */
  public static final class VendorSerializer implements GeneratedSerializer {

    /**
     * Must stay above the static block, which passes INSTANCE into the descriptor; static
     * initialisers run in text order, so moving it down would hand the descriptor null.
     */
    public static final VendorSerializer INSTANCE = new VendorSerializer();
    private static final SerialDescriptor descriptor;

    static {
      // The 11 equals the number of addElement calls that follow, and each call's position is the
      // element index used elsewhere; deletedDate and overflow are flagged true as optional,
      // matching the constructor's null fallback for bits 128 and 256.
      PluginGeneratedSerialDescriptor builder = new SerialClassDescImpl("services.iabtcf.core.model.gvl.Vendor", INSTANCE, 11);
      builder.addElement("purposes", false);
      builder.addElement("legIntPurposes", false);
      builder.addElement("flexiblePurposes", false);
      builder.addElement("specialPurposes", false);
      builder.addElement("features", false);
      builder.addElement("specialFeatures", false);
      builder.addElement("policyUrl", false);
      builder.addElement("deletedDate", true);
      builder.addElement("overflow", true);
      builder.addElement("id", false);
      builder.addElement("name", false);
      descriptor = builder;
    }

    private VendorSerializer() {}

    @Override
    public Vendor deserialize(Decoder decoder) {
      Intrinsics.checkParameterIsNotNull(decoder, "decoder");
      SerialDescriptor desc = this.getDescriptor();
      CompositeDecoder input = decoder.beginStructure(desc);
      List purposes;
      List legIntPurposes;
      String name;
      int id;
      String deletedDate;
      String policyUrl;
      List specialFeatures;
      List specialPurposes;
      Overflow overflow;
      List features;
      List flexiblePurposes;
      int seenMask;
      // Sequential decoding reads all eleven elements in fixed order without indexes, so the mask
      // becomes Integer.MAX_VALUE and every constructor check passes; the two optional elements
      // may still come back null.
      if (input.decodeSequentially()) {
        IntSerializer intSerializer = IntSerializer.INSTANCE;
        purposes = input.decodeSerializableElement(desc, 0, new ArrayListSerializer<>(intSerializer));
        legIntPurposes = input.decodeSerializableElement(desc, 1, new ArrayListSerializer<>(intSerializer));
        flexiblePurposes = input.decodeSerializableElement(desc, 2, new ArrayListSerializer<>(intSerializer));
        specialPurposes = input.decodeSerializableElement(desc, 3, new ArrayListSerializer<>(intSerializer));
        features = input.decodeSerializableElement(desc, 4, new ArrayListSerializer<>(intSerializer));
        specialFeatures = input.decodeSerializableElement(desc, 5, new ArrayListSerializer<>(intSerializer));
        policyUrl = input.decodeStringElement(desc, 6);
        deletedDate = input.decodeNullableSerializableElement(desc, 7, StringSerializer.INSTANCE);
        overflow = (Overflow) input.decodeNullableSerializableElement(desc, 8, Overflow.OverflowSerializer.INSTANCE);
        id = input.decodeIntElement(desc, 9);
        name = input.decodeStringElement(desc, 10);
        seenMask = Integer.MAX_VALUE;
      } else {
        // Indexed decoding: every field starts at null or 0 and the mask at 0; each case below
        // sets the bit of the element it read, and the constructor later tests those bits.
        purposes = null;
        deletedDate = null;
        overflow = null;
        features = null;
        specialPurposes = null;
        specialFeatures = null;
        legIntPurposes = null;
        name = null;
        policyUrl = null;
        flexiblePurposes = null;
        seenMask = 0;
        id = 0;

        readLoop:
        while(true) {
          // Elements arrive in input order; -1 ends the loop, and any index outside 0 to 10 ends
          // decoding with UnknownFieldException.
          int index = input.decodeElementIndex(desc);
          switch(index) {
          case -1:
            break readLoop;
          case 0: {
            ArrayListSerializer listSerializer = new ArrayListSerializer(IntSerializer.INSTANCE);
            // A list already seen is merged with the new occurrence through
            // updateSerializableElement; a first occurrence is decoded fresh. The five list cases
            // below follow the same pattern.
            if ((seenMask & 1) != 0) {
              purposes = (List)input.updateSerializableElement(desc, 0, listSerializer, purposes);
            } else {
              purposes = (List)input.decodeSerializableElement(desc, 0, listSerializer);
            }

            seenMask |= 1;
            break;
          }
          case 1: {
            ArrayListSerializer listSerializer = new ArrayListSerializer(IntSerializer.INSTANCE);
            if ((seenMask & 2) != 0) {
              legIntPurposes = (List)input.updateSerializableElement(desc, 1, listSerializer, legIntPurposes);
            } else {
              legIntPurposes = (List)input.decodeSerializableElement(desc, 1, listSerializer);
            }

            seenMask |= 2;
            break;
          }
          case 2: {
            ArrayListSerializer listSerializer = new ArrayListSerializer(IntSerializer.INSTANCE);
            if ((seenMask & 4) != 0) {
              flexiblePurposes = (List)input.updateSerializableElement(desc, 2, listSerializer, flexiblePurposes);
            } else {
              flexiblePurposes = (List)input.decodeSerializableElement(desc, 2, listSerializer);
            }

            seenMask |= 4;
            break;
          }
          case 3: {
            ArrayListSerializer listSerializer = new ArrayListSerializer(IntSerializer.INSTANCE);
            if ((seenMask & 8) != 0) {
              specialPurposes = (List)input.updateSerializableElement(desc, 3, listSerializer, specialPurposes);
            } else {
              specialPurposes = (List)input.decodeSerializableElement(desc, 3, listSerializer);
            }

            seenMask |= 8;
            break;
          }
          case 4: {
            ArrayListSerializer listSerializer = new ArrayListSerializer(IntSerializer.INSTANCE);
            if ((seenMask & 16) != 0) {
              features = (List)input.updateSerializableElement(desc, 4, listSerializer, features);
            } else {
              features = (List)input.decodeSerializableElement(desc, 4, listSerializer);
            }

            seenMask |= 16;
            break;
          }
          case 5: {
            ArrayListSerializer listSerializer = new ArrayListSerializer(IntSerializer.INSTANCE);
            if ((seenMask & 32) != 0) {
              specialFeatures = (List)input.updateSerializableElement(desc, 5, listSerializer, specialFeatures);
            } else {
              specialFeatures = (List)input.decodeSerializableElement(desc, 5, listSerializer);
            }

            seenMask |= 32;
            break;
          }
          case 6:
            // policyUrl, id and name are plain values, so a repeated occurrence just overwrites
            // the earlier one.
            policyUrl = input.decodeStringElement(desc, 6);
            seenMask |= 64;
            break;
          case 7: {
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            // The nullable decode and update calls accept an explicit null in the input, and an
            // explicit null still sets bit 128, so it counts as present.
            if ((seenMask & 128) != 0) {
              deletedDate = (String)input.updateNullableSerializableElement(desc, 7, stringSerializer, deletedDate);
            } else {
              deletedDate = (String)input.decodeNullableSerializableElement(desc, 7, stringSerializer);
            }

            seenMask |= 128;
            break;
          }
          case 8: {
            Overflow.OverflowSerializer overflowSerializer = Overflow.OverflowSerializer.INSTANCE;
            if ((seenMask & 256) != 0) {
              overflow = (Overflow)input.updateNullableSerializableElement(desc, 8, overflowSerializer, overflow);
            } else {
              overflow = (Overflow)input.decodeNullableSerializableElement(desc, 8, overflowSerializer);
            }

            seenMask |= 256;
            break;
          }
          case 9:
            id = input.decodeIntElement(desc, 9);
            seenMask |= 512;
            break;
          case 10:
            name = input.decodeStringElement(desc, 10);
            seenMask |= 1024;
            break;
          default:
            throw new UnknownFieldException(index);
          }
        }
      }

      // endStructure runs before construction, so missing required fields are reported only after
      // the whole structure has been consumed.
      input.endStructure(desc);
      return new Vendor(seenMask, purposes, legIntPurposes, flexiblePurposes, specialPurposes, features, specialFeatures, policyUrl, deletedDate, overflow, id, name, null);
    }

    public Vendor update(Decoder decoder, Vendor old) {
      Intrinsics.checkParameterIsNotNull(decoder, "decoder");
      Intrinsics.checkParameterIsNotNull(old, "old");
      GeneratedSerializer.DefaultImpls.patch(this, decoder, old);
      throw null;
    }

    /**
     * Wraps writeSelf in beginStructure and endStructure, using the shared static descriptor for
     * both.
     */
    public void serialize(Encoder encoder, Vendor value) {
      Intrinsics.checkParameterIsNotNull(encoder, "encoder");
      Intrinsics.checkParameterIsNotNull(value, "value");
      SerialDescriptor desc = this.getDescriptor();
      CompositeEncoder output = encoder.beginStructure(desc);
      Vendor.writeSelf(value, output, desc);
      output.endStructure(desc);
    }

    @Override
    public KSerializer<?>[] childSerializers() {
      IntSerializer intSerializer = IntSerializer.INSTANCE;
      StringSerializer stringSerializer = StringSerializer.INSTANCE;
      // Entries follow descriptor order. Only positions 7 and 8, the optional fields, are wrapped
      // by NullableSerializerKt.a.
      return new KSerializer[]{new ArrayListSerializer(intSerializer), new ArrayListSerializer(intSerializer), new ArrayListSerializer(intSerializer), new ArrayListSerializer(intSerializer), new ArrayListSerializer(intSerializer), new ArrayListSerializer(intSerializer), stringSerializer, NullableSerializerKt.makeNullable(stringSerializer), NullableSerializerKt.makeNullable(Overflow.OverflowSerializer.INSTANCE), intSerializer, stringSerializer};
    }

    @Override
    public SerialDescriptor getDescriptor() {
      return descriptor;
    }

    @Override
    public Object patch(Decoder decoder, Object old) {
      update(decoder, (Vendor)old);
      throw null;
    }

    @Override
    public void serialize(Encoder encoder, Object value) {
      // Bridge for the untyped interface method; a value that is not a Vendor fails the cast with
      // ClassCastException.
      serialize(encoder, (Vendor)value);
    }
  }
}
