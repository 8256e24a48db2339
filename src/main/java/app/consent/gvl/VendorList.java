/*
 * Abstract root of a vendor list that keeps a last-updated string and three version numbers, plus
 * string-keyed maps of vendors, purposes, features, special features, special purposes and stacks.
 * The five declaration maps are passed up to Declarations and also kept in this class's own
 * fields, which the overridden getters return. Any field may be null, and the no-argument
 * constructor builds a list with all of them null.
 */
package app.consent.gvl;

import java.util.Map;



public abstract class VendorList extends Declarations {

  private String lastUpdated;

  private Integer vendorListVersion;

  private Integer gvlSpecificationVersion;

  private Integer tcfPolicyVersion;

  private Map<String, Vendor> vendors;

  private Map<String, Purpose> purposes;

  private Map<String, Feature> features;

  private Map<String, Feature> specialFeatures;

  private Map<String, Purpose> specialPurposes;

  private Map<String, Stack> stacks;

  public VendorList() {
    // 1023 sets all ten low bits (1+2+4+...+512), so the masked constructor replaces every
    // argument with null.
    this(null, null, null, null, null, null, null, null, null, null, 1023, null);
  }

  public VendorList(String lastUpdated, Integer vendorListVersion, Integer gvlSpecificationVersion, Integer tcfPolicyVersion, Map<String, Vendor> vendors, Map<String, Purpose> purposes, Map<String, Feature> features, Map<String, Feature> specialFeatures, Map<String, Purpose> specialPurposes, Map<String, Stack> stacks) {
    // The argument order to super differs from this constructor's parameter order, so compare
    // Declarations' parameters before reordering either side.
    super(purposes, specialPurposes, features, specialFeatures, stacks);
    this.lastUpdated = lastUpdated;
    this.vendorListVersion = vendorListVersion;
    this.gvlSpecificationVersion = gvlSpecificationVersion;
    this.tcfPolicyVersion = tcfPolicyVersion;
    this.vendors = vendors;
    this.purposes = purposes;
    this.features = features;
    this.specialFeatures = specialFeatures;
    this.specialPurposes = specialPurposes;
    this.stacks = stacks;
  }

  // Each bit set in defaultsMask replaces the matching argument with its default, null.
  public VendorList(String lastUpdated, Integer vendorListVersion, Integer gvlSpecificationVersion, Integer tcfPolicyVersion, Map vendors, Map purposes, Map features, Map specialFeatures, Map specialPurposes, Map stacks, int defaultsMask, Object marker) {
    // Bit n stands for the parameter at position n counting from 0, so 2 clears vendorListVersion
    // and 512 clears stacks; marker is never read.
    this((defaultsMask & 1) != 0 ? null : lastUpdated, (defaultsMask & 2) != 0 ? null : vendorListVersion, (defaultsMask & 4) != 0 ? null : gvlSpecificationVersion,
        (defaultsMask & 8) != 0 ? null : tcfPolicyVersion, (defaultsMask & 16) != 0 ? null : vendors, (defaultsMask & 32) != 0 ? null : purposes,
        (defaultsMask & 64) != 0 ? null : features, (defaultsMask & 128) != 0 ? null : specialFeatures, (defaultsMask & 256) != 0 ? null : specialPurposes,
        (defaultsMask & 512) == 0 ? stacks : null);
  }

  @Override
  public Map<String, Feature> getFeatures() {
    return this.features;
  }

  @Override
  public Map<String, Purpose> getPurposes() {
    return this.purposes;
  }

  @Override
  public Map<String, Feature> getSpecialFeatures() {
    return this.specialFeatures;
  }

  @Override
  public Map<String, Purpose> getSpecialPurposes() {
    return this.specialPurposes;
  }

  @Override
  public Map<String, Stack> getStacks() {
    return this.stacks;
  }

  public Integer getVendorListVersion() {
    return this.vendorListVersion;
  }

  public String getLastUpdated() {
    return this.lastUpdated;
  }

  public Integer getTcfPolicyVersion() {
    return this.tcfPolicyVersion;
  }

  public Integer getGvlSpecificationVersion() {
    return this.gvlSpecificationVersion;
  }

  public Map<String, Vendor> getVendors() {
    return this.vendors;
  }
}
