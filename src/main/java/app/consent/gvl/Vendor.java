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
import p.a.f0.v0;
import p.a.f0.x0;

/**
 * Holds one vendor entry: six lists of integer ids, a policy URL, an id, a name, and two optional
 * values, deletedDate and overflow. VendorSerializer builds it through the seenMask constructor.
 */
public final class Vendor {

  private List<Integer> purposes;

  private List<Integer> legIntPurposes;

  private List<Integer> flexiblePurposes;

  private List<Integer> specialPurposes;

  private List<Integer> features;

  private List<Integer> specialFeatures;

  private String policyUrl;

  private String deletedDate;

  private Overflow overflow;

  private int id;

  private String name;

  // Each bit of seenMask marks a field that was present in the input; deletedDate and overflow are optional.
  public Vendor(int seenMask, List<Integer> purposes, List<Integer> legIntPurposes, List<Integer> flexiblePurposes, List<Integer> specialPurposes, List<Integer> features, List<Integer> specialFeatures, String policyUrl, String deletedDate, Overflow overflow, int id, String name, SerializationConstructorMarker marker) {
    // Bit values are 1 << descriptor index, from purposes 1 up to name 1024. The required bits add
    // up to 1663, which is 2047 minus 128 for deletedDate and 256 for overflow. An input lacking
    // either of those two still constructs.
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
    // When bit 128 or 256 is clear, the field is set to null instead of throwing. This is the only
    // place where absence is tolerated.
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

  public static final void writeSelf(Vendor self, CompositeEncoder output, SerialDescriptor serialDesc) {
    Intrinsics.f(self, "self");
    Intrinsics.f(output, "output");
    Intrinsics.f(serialDesc, "serialDesc");
    IntSerializer intSerializer = IntSerializer.b;
    output.g(serialDesc, 0, new ArrayListSerializer(intSerializer), self.purposes);
    output.g(serialDesc, 1, new ArrayListSerializer(intSerializer), self.legIntPurposes);
    output.g(serialDesc, 2, new ArrayListSerializer(intSerializer), self.flexiblePurposes);
    output.g(serialDesc, 3, new ArrayListSerializer(intSerializer), self.specialPurposes);
    output.g(serialDesc, 4, new ArrayListSerializer(intSerializer), self.features);
    output.g(serialDesc, 5, new ArrayListSerializer(intSerializer), self.specialFeatures);
    output.q(serialDesc, 6, self.policyUrl);
    // Optional fields are written only when set or when the encoder asks for defaults.
    if (!Intrinsics.a((Object)self.deletedDate, (Object)null) || output.D(serialDesc, 7)) {
      output.w(serialDesc, 7, StringSerializer.b, self.deletedDate);
    }

    if (!Intrinsics.a(self.overflow, (Object)null) || output.D(serialDesc, 8)) {
      output.w(serialDesc, 8, Overflow.OverflowSerializer.INSTANCE, self.overflow);
    }

    // id and name keep indices 9 and 10 after the optional fields. These indices must stay in step
    // with the descriptor order.
    output.f(serialDesc, 9, self.getId());
    output.q(serialDesc, 10, self.getName());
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
    if (this != other) {
      if (other instanceof Vendor) {
        Vendor vendor = (Vendor)other;
        if (Intrinsics.a(this.purposes, vendor.purposes) && Intrinsics.a(this.legIntPurposes, vendor.legIntPurposes) && Intrinsics.a(this.flexiblePurposes, vendor.flexiblePurposes) && Intrinsics.a(this.specialPurposes, vendor.specialPurposes) && Intrinsics.a(this.features, vendor.features) && Intrinsics.a(this.specialFeatures, vendor.specialFeatures) && Intrinsics.a(this.policyUrl, vendor.policyUrl) && Intrinsics.a(this.deletedDate, vendor.deletedDate) && Intrinsics.a(this.overflow, vendor.overflow) && this.getId() == vendor.getId() && Intrinsics.a(this.getName(), vendor.getName())) {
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
    List<Integer> list = this.purposes;
    // nameHash starts at 0, so a null name adds nothing to the final sum.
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
    // Here fieldHash is added without the usual multiply. The multiply by 31 moves into the next
    // line as result * 31, so each field still gets one factor of 31.
    result += fieldHash;
    if (overflow != null) {
      fieldHash = overflow.hashCode();
    } else {
      fieldHash = 0;
    }

    // The result is ((result * 31 + overflowHash) * 31 + id) * 31, before the name hash is added.
    // For example, if every object field is null and id is 0, the whole hash is 0.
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

  public static final class VendorSerializer implements GeneratedSerializer {

    public static final VendorSerializer INSTANCE = new VendorSerializer();
    private static final SerialDescriptor descriptor;

    static {
      // Eleven elements whose order fixes indices 0 to 10 and the seenMask bits. The flag is true
      // only for deletedDate and overflow, the two fields the constructor leaves null when absent.
      x0 builder = new d1("services.iabtcf.core.model.gvl.Vendor", INSTANCE, 11);
      builder.i("purposes", false);
      builder.i("legIntPurposes", false);
      builder.i("flexiblePurposes", false);
      builder.i("specialPurposes", false);
      builder.i("features", false);
      builder.i("specialFeatures", false);
      builder.i("policyUrl", false);
      builder.i("deletedDate", true);
      builder.i("overflow", true);
      builder.i("id", false);
      builder.i("name", false);
      descriptor = builder;
    }

    private VendorSerializer() {}

    @Override
    public Vendor deserialize(Decoder decoder) {
      Intrinsics.f(decoder, "decoder");
      SerialDescriptor desc = this.getDescriptor();
      CompositeDecoder input = decoder.a(desc);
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
      // The eleven fields are read in index order, and seenMask is set to Integer.MAX_VALUE so
      // that all checks pass. deletedDate and overflow go through input.r with their own
      // serializers, like the loop path below.
      if (input.v()) {
        IntSerializer intSerializer = IntSerializer.b;
        purposes = input.s(desc, 0, new ArrayListSerializer<>(intSerializer));
        legIntPurposes = input.s(desc, 1, new ArrayListSerializer<>(intSerializer));
        flexiblePurposes = input.s(desc, 2, new ArrayListSerializer<>(intSerializer));
        specialPurposes = input.s(desc, 3, new ArrayListSerializer<>(intSerializer));
        features = input.s(desc, 4, new ArrayListSerializer<>(intSerializer));
        specialFeatures = input.s(desc, 5, new ArrayListSerializer<>(intSerializer));
        policyUrl = input.l(desc, 6);
        deletedDate = input.r(desc, 7, StringSerializer.b);
        overflow = input.r(desc, 8, Overflow.OverflowSerializer.INSTANCE);
        id = input.m(desc, 9);
        name = input.l(desc, 10);
        seenMask = Integer.MAX_VALUE;
      } else {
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
          int index = input.e(desc);
          // Index -1 ends the loop. Indices 0 to 10 set their bit, and any other index throws
          // UnknownFieldException.
          switch(index) {
          case -1:
            break readLoop;
          case 0: {
            ArrayListSerializer listSerializer = new ArrayListSerializer(IntSerializer.b);
            if ((seenMask & 1) != 0) {
              purposes = (List)input.o(desc, 0, listSerializer, purposes);
            } else {
              purposes = (List)input.s(desc, 0, listSerializer);
            }

            seenMask |= 1;
            break;
          }
          case 1: {
            ArrayListSerializer listSerializer = new ArrayListSerializer(IntSerializer.b);
            if ((seenMask & 2) != 0) {
              legIntPurposes = (List)input.o(desc, 1, listSerializer, legIntPurposes);
            } else {
              legIntPurposes = (List)input.s(desc, 1, listSerializer);
            }

            seenMask |= 2;
            break;
          }
          case 2: {
            ArrayListSerializer listSerializer = new ArrayListSerializer(IntSerializer.b);
            if ((seenMask & 4) != 0) {
              flexiblePurposes = (List)input.o(desc, 2, listSerializer, flexiblePurposes);
            } else {
              flexiblePurposes = (List)input.s(desc, 2, listSerializer);
            }

            seenMask |= 4;
            break;
          }
          case 3: {
            ArrayListSerializer listSerializer = new ArrayListSerializer(IntSerializer.b);
            if ((seenMask & 8) != 0) {
              specialPurposes = (List)input.o(desc, 3, listSerializer, specialPurposes);
            } else {
              specialPurposes = (List)input.s(desc, 3, listSerializer);
            }

            seenMask |= 8;
            break;
          }
          case 4: {
            ArrayListSerializer listSerializer = new ArrayListSerializer(IntSerializer.b);
            if ((seenMask & 16) != 0) {
              features = (List)input.o(desc, 4, listSerializer, features);
            } else {
              features = (List)input.s(desc, 4, listSerializer);
            }

            seenMask |= 16;
            break;
          }
          case 5: {
            ArrayListSerializer listSerializer = new ArrayListSerializer(IntSerializer.b);
            if ((seenMask & 32) != 0) {
              specialFeatures = (List)input.o(desc, 5, listSerializer, specialFeatures);
            } else {
              specialFeatures = (List)input.s(desc, 5, listSerializer);
            }

            seenMask |= 32;
            break;
          }
          case 6:
            policyUrl = input.l(desc, 6);
            seenMask |= 64;
            break;
          case 7: {
            StringSerializer stringSerializer = StringSerializer.b;
            // If deletedDate already appeared, the earlier value is passed to input.I rather than
            // being replaced by a fresh read.
            if ((seenMask & 128) != 0) {
              deletedDate = (String)input.I(desc, 7, stringSerializer, deletedDate);
            } else {
              deletedDate = (String)input.r(desc, 7, stringSerializer);
            }

            seenMask |= 128;
            break;
          }
          case 8: {
            Overflow.OverflowSerializer overflowSerializer = Overflow.OverflowSerializer.INSTANCE;
            // The same rule applies as for deletedDate: a repeated overflow passes along the
            // previously read Overflow.
            if ((seenMask & 256) != 0) {
              overflow = (Overflow)input.I(desc, 8, overflowSerializer, overflow);
            } else {
              overflow = (Overflow)input.r(desc, 8, overflowSerializer);
            }

            seenMask |= 256;
            break;
          }
          case 9:
            id = input.m(desc, 9);
            seenMask |= 512;
            break;
          case 10:
            name = input.l(desc, 10);
            seenMask |= 1024;
            break;
          default:
            throw new UnknownFieldException(index);
          }
        }
      }

      // The input is finished first. The constructor then throws MissingFieldException for any
      // required bit still clear.
      input.c(desc);
      return new Vendor(seenMask, purposes, legIntPurposes, flexiblePurposes, specialPurposes, features, specialFeatures, policyUrl, deletedDate, overflow, id, name, null);
    }

    public Vendor update(Decoder decoder, Vendor old) {
      Intrinsics.f(decoder, "decoder");
      Intrinsics.f(old, "old");
      GeneratedSerializer.DefaultImpls.a(this, decoder, old);
      throw null;
    }

    public void serialize(Encoder encoder, Vendor value) {
      Intrinsics.f(encoder, "encoder");
      Intrinsics.f(value, "value");
      SerialDescriptor desc = this.getDescriptor();
      CompositeEncoder output = encoder.a(desc);
      Vendor.writeSelf(value, output, desc);
      output.c(desc);
    }

    @Override
    public KSerializer<?>[] childSerializers() {
      IntSerializer intSerializer = IntSerializer.b;
      StringSerializer stringSerializer = StringSerializer.b;
      // Entries follow descriptor order. Only positions 7 and 8, the optional fields, are wrapped
      // by v0.a.
      return new KSerializer[]{new ArrayListSerializer(intSerializer), new ArrayListSerializer(intSerializer), new ArrayListSerializer(intSerializer), new ArrayListSerializer(intSerializer), new ArrayListSerializer(intSerializer), new ArrayListSerializer(intSerializer), stringSerializer, v0.a(stringSerializer), v0.a(Overflow.OverflowSerializer.INSTANCE), intSerializer, stringSerializer};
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
      serialize(encoder, (Vendor)value);
    }
  }
}
