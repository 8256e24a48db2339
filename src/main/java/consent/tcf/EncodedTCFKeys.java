/*
 * Holds 27 nullable values named after TC string keys, five of them as Integer and the other 22 as
 * String. An instance is built either with every value given, or through the mask constructor,
 * which swaps chosen arguments for defaults before passing them on to the full constructor. The
 * no-argument constructor sets every mask bit, so it yields an all-default instance. Each field
 * then has a plain getter and setter. toString, hashCode and equals each read all 27 fields in
 * declaration order, so a field added later has to be added to all three and to both constructors.
 */
package consent.tcf;


import kotlin.jvm.internal.Intrinsics;

/**
 * Final and mutable: every setter writes straight to its field, so two equal instances can stop
 * being equal after one set call. An instance used as a key in a hash-based collection must not be
 * changed while it is stored, since hashCode reads every field.
 */
public final class EncodedTCFKeys {
   /**
    * Stays null unless given; its mask default is also null, as for the other Integer fields,
    * while most String fields default to the empty string.
    */
   private Integer version;
   /**
    * Kept as String rather than as a number, so the class does no parsing or range check on it;
    * its mask default is the empty string.
    */
   private String numCustomPurposes;
   private Integer cmpId;
   private Integer cmpVersion;
   private String consentScreen;
   private String vendorListVersion;
   private Integer policyVersion;
   private String segmentType;
   private String created;
   private String lastUpdated;
   private String consentLanguage;
   /**
    * The only field whose mask default is a non-empty value: bit 2048 of the mask sets it to AA.
    */
   private String publisherCountryCode;
   /**
    * Held as String, so its getter returns text (possibly null or empty) rather than a boolean.
    */
   private String isServiceSpecific;
   private String useNonStandardStacks;
   /**
    * Integer with a null mask default, like version, cmpId, cmpVersion and policyVersion.
    */
   private Integer purposeOneTreatment;
   private String specialFeatureOptins;
   private String purposeConsents;
   private String purposeLegitimateInterests;
   private String publisherConsents;
   private String publisherLegitimateInterests;
   private String publisherCustomConsents;
   private String publisherCustomLegitimateInterests;
   private String vendorConsents;
   private String vendorLegitimateInterests;
   private String vendorsDisclosed;
   private String vendorsAllowed;
   /**
    * Last of the 27 fields; its mask bit is 67108864, which is 1 shifted left 26 times.
    */
   private String publisherRestrictions;

   /**
    * Builds an all-default instance: the five Integer fields null, publisherCountryCode AA, and
    * every other String field empty.
    */
   public EncodedTCFKeys() {
      // 134217727 is 2 to the 27th minus 1, so all 27 low bits are set and each null passed here
      // is replaced by its default; the trailing null only fills the marker parameter.
      this((Integer)null, (String)null, (Integer)null, (Integer)null, (String)null, (String)null, (Integer)null, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, (Integer)null, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, 134217727, (Object)null);
   }

   /**
    * Stores each argument as given, with no checks, so null and the empty string both pass through
    * and stay distinct for equals and hashCode.
    */
   public EncodedTCFKeys(Integer version, String numCustomPurposes, Integer cmpId, Integer cmpVersion, String consentScreen, String vendorListVersion, Integer policyVersion, String segmentType, String created, String lastUpdated, String consentLanguage, String publisherCountryCode, String isServiceSpecific, String useNonStandardStacks, Integer purposeOneTreatment, String specialFeatureOptins, String purposeConsents, String purposeLegitimateInterests, String publisherConsents, String publisherLegitimateInterests, String publisherCustomConsents, String publisherCustomLegitimateInterests, String vendorConsents, String vendorLegitimateInterests, String vendorsDisclosed, String vendorsAllowed, String publisherRestrictions) {
      this.version = version;
      this.numCustomPurposes = numCustomPurposes;
      this.cmpId = cmpId;
      this.cmpVersion = cmpVersion;
      this.consentScreen = consentScreen;
      this.vendorListVersion = vendorListVersion;
      this.policyVersion = policyVersion;
      this.segmentType = segmentType;
      this.created = created;
      this.lastUpdated = lastUpdated;
      this.consentLanguage = consentLanguage;
      this.publisherCountryCode = publisherCountryCode;
      this.isServiceSpecific = isServiceSpecific;
      this.useNonStandardStacks = useNonStandardStacks;
      this.purposeOneTreatment = purposeOneTreatment;
      this.specialFeatureOptins = specialFeatureOptins;
      this.purposeConsents = purposeConsents;
      this.purposeLegitimateInterests = purposeLegitimateInterests;
      this.publisherConsents = publisherConsents;
      this.publisherLegitimateInterests = publisherLegitimateInterests;
      this.publisherCustomConsents = publisherCustomConsents;
      this.publisherCustomLegitimateInterests = publisherCustomLegitimateInterests;
      this.vendorConsents = vendorConsents;
      this.vendorLegitimateInterests = vendorLegitimateInterests;
      this.vendorsDisclosed = vendorsDisclosed;
      this.vendorsAllowed = vendorsAllowed;
      this.publisherRestrictions = publisherRestrictions;
   }

   // Each set bit in mask replaces the matching argument with its default value.
   public EncodedTCFKeys(Integer version, String numCustomPurposes, Integer cmpId, Integer cmpVersion, String consentScreen, String vendorListVersion, Integer policyVersion, String segmentType, String created, String lastUpdated, String consentLanguage, String publisherCountryCode, String isServiceSpecific, String useNonStandardStacks, Integer purposeOneTreatment, String specialFeatureOptins, String purposeConsents, String purposeLegitimateInterests, String publisherConsents, String publisherLegitimateInterests, String publisherCustomConsents, String publisherCustomLegitimateInterests, String vendorConsents, String vendorLegitimateInterests, String vendorsDisclosed, String vendorsAllowed, String publisherRestrictions, int mask, Object marker) {
      // Bit i, counting from 0, selects argument i in declaration order. For mask 2049 (1 + 2048),
      // version becomes null and publisherCountryCode becomes AA, while every other argument is
      // kept as passed. The marker argument is never read, and bits above 26 match no argument, so
      // they change nothing.
      this((mask & 1) != 0 ? null : version,
            (mask & 2) != 0 ? "" : numCustomPurposes,
            (mask & 4) != 0 ? null : cmpId,
            (mask & 8) != 0 ? null : cmpVersion,
            (mask & 16) != 0 ? "" : consentScreen,
            (mask & 32) != 0 ? "" : vendorListVersion,
            (mask & 64) != 0 ? null : policyVersion,
            (mask & 128) != 0 ? "" : segmentType,
            (mask & 256) != 0 ? "" : created,
            (mask & 512) != 0 ? "" : lastUpdated,
            (mask & 1024) != 0 ? "" : consentLanguage,
            (mask & 2048) != 0 ? "AA" : publisherCountryCode,
            (mask & 4096) != 0 ? "" : isServiceSpecific,
            (mask & 8192) != 0 ? "" : useNonStandardStacks,
            (mask & 16384) != 0 ? null : purposeOneTreatment,
            (mask & 32768) != 0 ? "" : specialFeatureOptins,
            (mask & 65536) != 0 ? "" : purposeConsents,
            (mask & 131072) != 0 ? "" : purposeLegitimateInterests,
            (mask & 262144) != 0 ? "" : publisherConsents,
            (mask & 524288) != 0 ? "" : publisherLegitimateInterests,
            (mask & 1048576) != 0 ? "" : publisherCustomConsents,
            (mask & 2097152) != 0 ? "" : publisherCustomLegitimateInterests,
            (mask & 4194304) != 0 ? "" : vendorConsents,
            (mask & 8388608) != 0 ? "" : vendorLegitimateInterests,
            (mask & 16777216) != 0 ? "" : vendorsDisclosed,
            (mask & 33554432) != 0 ? "" : vendorsAllowed,
            (mask & 67108864) != 0 ? "" : publisherRestrictions);
   }

   /**
    * Returns the stored value with no fallback, so it is null after the no-argument constructor.
    */
   public final Integer getVersion() {
      return this.version;
   }

   /**
    * Accepts null; no range or format check is made, and the change alters hashCode and equals
    * results from then on.
    */
   public final void setVersion(Integer version) {
      this.version = version;
   }

   /**
    * Returns the empty string after the no-argument constructor, not null, unless a null is later
    * set.
    */
   public final String getNumCustomPurposes() {
      return this.numCustomPurposes;
   }

   /**
    * Any text is accepted, including null, which then differs from the empty-string default under
    * equals.
    */
   public final void setNumCustomPurposes(String numCustomPurposes) {
      this.numCustomPurposes = numCustomPurposes;
   }

   public final Integer getCmpId() {
      return this.cmpId;
   }

   public final void setCmpId(Integer cmpId) {
      this.cmpId = cmpId;
   }

   public final Integer getCmpVersion() {
      return this.cmpVersion;
   }

   public final void setCmpVersion(Integer cmpVersion) {
      this.cmpVersion = cmpVersion;
   }

   public final String getConsentScreen() {
      return this.consentScreen;
   }

   public final void setConsentScreen(String consentScreen) {
      this.consentScreen = consentScreen;
   }

   public final String getVendorListVersion() {
      return this.vendorListVersion;
   }

   public final void setVendorListVersion(String vendorListVersion) {
      this.vendorListVersion = vendorListVersion;
   }

   /**
    * Null after the no-argument constructor, since Integer fields default to null.
    */
   public final Integer getPolicyVersion() {
      return this.policyVersion;
   }

   public final void setPolicyVersion(Integer policyVersion) {
      this.policyVersion = policyVersion;
   }

   public final String getSegmentType() {
      return this.segmentType;
   }

   public final void setSegmentType(String segmentType) {
      this.segmentType = segmentType;
   }

   public final String getCreated() {
      return this.created;
   }

   public final void setCreated(String created) {
      this.created = created;
   }

   public final String getLastUpdated() {
      return this.lastUpdated;
   }

   public final void setLastUpdated(String lastUpdated) {
      this.lastUpdated = lastUpdated;
   }

   public final String getConsentLanguage() {
      return this.consentLanguage;
   }

   public final void setConsentLanguage(String consentLanguage) {
      this.consentLanguage = consentLanguage;
   }

   /**
    * Returns AA after the no-argument constructor, the one non-empty default.
    */
   public final String getPublisherCountryCode() {
      return this.publisherCountryCode;
   }

   /**
    * Overwrites the AA default; setting null here is allowed and is not turned back into AA.
    */
   public final void setPublisherCountryCode(String publisherCountryCode) {
      this.publisherCountryCode = publisherCountryCode;
   }

   /**
    * Named like a boolean check but returns the stored String, null or empty included.
    */
   public final String isServiceSpecific() {
      return this.isServiceSpecific;
   }

   /**
    * Writes the field named isServiceSpecific; the setter name drops the is prefix while the
    * getter keeps it.
    */
   public final void setServiceSpecific(String isServiceSpecific) {
      this.isServiceSpecific = isServiceSpecific;
   }

   public final String getUseNonStandardStacks() {
      return this.useNonStandardStacks;
   }

   public final void setUseNonStandardStacks(String useNonStandardStacks) {
      this.useNonStandardStacks = useNonStandardStacks;
   }

   /**
    * Null after the no-argument constructor; an Integer, unlike most fields in this class.
    */
   public final Integer getPurposeOneTreatment() {
      return this.purposeOneTreatment;
   }

   public final void setPurposeOneTreatment(Integer purposeOneTreatment) {
      this.purposeOneTreatment = purposeOneTreatment;
   }

   public final String getSpecialFeatureOptins() {
      return this.specialFeatureOptins;
   }

   public final void setSpecialFeatureOptins(String specialFeatureOptins) {
      this.specialFeatureOptins = specialFeatureOptins;
   }

   /**
    * Returns the stored String exactly as set; this class neither parses nor checks its content.
    */
   public final String getPurposeConsents() {
      return this.purposeConsents;
   }

   public final void setPurposeConsents(String purposeConsents) {
      this.purposeConsents = purposeConsents;
   }

   public final String getPurposeLegitimateInterests() {
      return this.purposeLegitimateInterests;
   }

   public final void setPurposeLegitimateInterests(String purposeLegitimateInterests) {
      this.purposeLegitimateInterests = purposeLegitimateInterests;
   }

   public final String getPublisherConsents() {
      return this.publisherConsents;
   }

   public final void setPublisherConsents(String publisherConsents) {
      this.publisherConsents = publisherConsents;
   }

   public final String getPublisherLegitimateInterests() {
      return this.publisherLegitimateInterests;
   }

   public final void setPublisherLegitimateInterests(String publisherLegitimateInterests) {
      this.publisherLegitimateInterests = publisherLegitimateInterests;
   }

   public final String getPublisherCustomConsents() {
      return this.publisherCustomConsents;
   }

   public final void setPublisherCustomConsents(String publisherCustomConsents) {
      this.publisherCustomConsents = publisherCustomConsents;
   }

   public final String getPublisherCustomLegitimateInterests() {
      return this.publisherCustomLegitimateInterests;
   }

   public final void setPublisherCustomLegitimateInterests(String publisherCustomLegitimateInterests) {
      this.publisherCustomLegitimateInterests = publisherCustomLegitimateInterests;
   }

   /**
    * Returns the stored String as set, with no decoding or length check.
    */
   public final String getVendorConsents() {
      return this.vendorConsents;
   }

   public final void setVendorConsents(String vendorConsents) {
      this.vendorConsents = vendorConsents;
   }

   public final String getVendorLegitimateInterests() {
      return this.vendorLegitimateInterests;
   }

   public final void setVendorLegitimateInterests(String vendorLegitimateInterests) {
      this.vendorLegitimateInterests = vendorLegitimateInterests;
   }

   public final String getVendorsDisclosed() {
      return this.vendorsDisclosed;
   }

   public final void setVendorsDisclosed(String vendorsDisclosed) {
      this.vendorsDisclosed = vendorsDisclosed;
   }

   public final String getVendorsAllowed() {
      return this.vendorsAllowed;
   }

   public final void setVendorsAllowed(String vendorsAllowed) {
      this.vendorsAllowed = vendorsAllowed;
   }

   /**
    * Empty string after the no-argument constructor, as for every String field except
    * publisherCountryCode.
    */
   public final String getPublisherRestrictions() {
      return this.publisherRestrictions;
   }

   /**
    * Last setter; like the others it accepts null and does no validation.
    */
   public final void setPublisherRestrictions(String publisherRestrictions) {
      this.publisherRestrictions = publisherRestrictions;
   }

   /**
    * Lists all 27 fields in declaration order as name=value pairs; a null field prints the text
    * null, while an empty string leaves nothing after the equals sign, so the two stay
    * distinguishable.
    */
   @Override
   public String toString() {
      return "EncodedTCFKeys(version=" + this.version + ", numCustomPurposes=" + this.numCustomPurposes + ", cmpId=" + this.cmpId + ", cmpVersion=" + this.cmpVersion + ", consentScreen=" + this.consentScreen + ", vendorListVersion=" + this.vendorListVersion + ", policyVersion=" + this.policyVersion + ", segmentType=" + this.segmentType + ", created=" + this.created + ", lastUpdated=" + this.lastUpdated + ", consentLanguage=" + this.consentLanguage + ", publisherCountryCode=" + this.publisherCountryCode + ", isServiceSpecific=" + this.isServiceSpecific + ", useNonStandardStacks=" + this.useNonStandardStacks + ", purposeOneTreatment=" + this.purposeOneTreatment + ", specialFeatureOptins=" + this.specialFeatureOptins + ", purposeConsents=" + this.purposeConsents + ", purposeLegitimateInterests=" + this.purposeLegitimateInterests + ", publisherConsents=" + this.publisherConsents + ", publisherLegitimateInterests=" + this.publisherLegitimateInterests + ", publisherCustomConsents=" + this.publisherCustomConsents + ", publisherCustomLegitimateInterests=" + this.publisherCustomLegitimateInterests + ", vendorConsents=" + this.vendorConsents + ", vendorLegitimateInterests=" + this.vendorLegitimateInterests + ", vendorsDisclosed=" + this.vendorsDisclosed + ", vendorsAllowed=" + this.vendorsAllowed + ", publisherRestrictions=" + this.publisherRestrictions + ")";
   }

   /**
    * Folds the fields in declaration order: each step adds the field's hash, or 0 for null, then
    * multiplies by 31, and the last field is added without a multiply. With every field null the
    * result is 0; if only version is set to 1, the result is 31 to the 26th power wrapped to int.
    * Int overflow wraps silently, which keeps the result consistent with equals.
    */
   @Override
   public int hashCode() {
      Integer versionValue = this.version;
      // Seeds the result from the first field's hash, or 0 when it is null.
      int result = (versionValue != null ? versionValue.hashCode() : 0) * 31;
      String text = this.numCustomPurposes;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      Integer number = this.cmpId;
      result = (result + (number != null ? number.hashCode() : 0)) * 31;
      number = this.cmpVersion;
      result = (result + (number != null ? number.hashCode() : 0)) * 31;
      text = this.consentScreen;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.vendorListVersion;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      number = this.policyVersion;
      result = (result + (number != null ? number.hashCode() : 0)) * 31;
      text = this.segmentType;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.created;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.lastUpdated;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.consentLanguage;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.publisherCountryCode;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.isServiceSpecific;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.useNonStandardStacks;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      number = this.purposeOneTreatment;
      result = (result + (number != null ? number.hashCode() : 0)) * 31;
      text = this.specialFeatureOptins;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.purposeConsents;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.purposeLegitimateInterests;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.publisherConsents;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.publisherLegitimateInterests;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.publisherCustomConsents;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.publisherCustomLegitimateInterests;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.vendorConsents;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.vendorLegitimateInterests;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.vendorsDisclosed;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.vendorsAllowed;
      result = (result + (text != null ? text.hashCode() : 0)) * 31;
      text = this.publisherRestrictions;
      // The final field is added without the trailing multiply by 31.
      return result + (text != null ? text.hashCode() : 0);
   }

   /**
    * Compares the same 27 fields that hashCode reads, so equal instances always produce the same
    * hash code.
    */
   @Override
   public boolean equals(Object other) {
      // The identity case skips to true at once, without reading any field.
      if (this != other) {
         // Null and every other type fail instanceof and fall through to false; since the class is
         // final, no subclass can be equal to it.
         if (other instanceof EncodedTCFKeys) {
            EncodedTCFKeys keys = (EncodedTCFKeys)other;
            // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals on the
            // first value, so null and the empty string differ; the chain stops at the first
            // mismatching field.
            if (Intrinsics.areEqual(this.version, keys.version) && Intrinsics.areEqual(this.numCustomPurposes, keys.numCustomPurposes) && Intrinsics.areEqual(this.cmpId, keys.cmpId) && Intrinsics.areEqual(this.cmpVersion, keys.cmpVersion) && Intrinsics.areEqual(this.consentScreen, keys.consentScreen) && Intrinsics.areEqual(this.vendorListVersion, keys.vendorListVersion) && Intrinsics.areEqual(this.policyVersion, keys.policyVersion) && Intrinsics.areEqual(this.segmentType, keys.segmentType) && Intrinsics.areEqual(this.created, keys.created) && Intrinsics.areEqual(this.lastUpdated, keys.lastUpdated) && Intrinsics.areEqual(this.consentLanguage, keys.consentLanguage) && Intrinsics.areEqual(this.publisherCountryCode, keys.publisherCountryCode) && Intrinsics.areEqual(this.isServiceSpecific, keys.isServiceSpecific) && Intrinsics.areEqual(this.useNonStandardStacks, keys.useNonStandardStacks) && Intrinsics.areEqual(this.purposeOneTreatment, keys.purposeOneTreatment) && Intrinsics.areEqual(this.specialFeatureOptins, keys.specialFeatureOptins) && Intrinsics.areEqual(this.purposeConsents, keys.purposeConsents) && Intrinsics.areEqual(this.purposeLegitimateInterests, keys.purposeLegitimateInterests) && Intrinsics.areEqual(this.publisherConsents, keys.publisherConsents) && Intrinsics.areEqual(this.publisherLegitimateInterests, keys.publisherLegitimateInterests) && Intrinsics.areEqual(this.publisherCustomConsents, keys.publisherCustomConsents) && Intrinsics.areEqual(this.publisherCustomLegitimateInterests, keys.publisherCustomLegitimateInterests) && Intrinsics.areEqual(this.vendorConsents, keys.vendorConsents) && Intrinsics.areEqual(this.vendorLegitimateInterests, keys.vendorLegitimateInterests) && Intrinsics.areEqual(this.vendorsDisclosed, keys.vendorsDisclosed) && Intrinsics.areEqual(this.vendorsAllowed, keys.vendorsAllowed) && Intrinsics.areEqual(this.publisherRestrictions, keys.publisherRestrictions)) {
               return true;
            }
         }

         // Reached for a different type, for null, or for any field mismatch.
         return false;
      } else {
         // Only reached when other is this same instance.
         return true;
      }
   }
}
