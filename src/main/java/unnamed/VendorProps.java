/*
 * Holds one TCF vendor with its consent and legitimate interest checked flags, compared by value
 * on all three fields.
 */
package unnamed;

import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;

import kotlin.jvm.internal.Intrinsics;

public final class VendorProps {
    private boolean checked;
    private boolean legitimateInterestChecked;
    private TCFVendor vendor;

    /**
     * A null vendor is rejected. PropsMapper fills both flags from the vendor's own consent
     * values.
     */
    public VendorProps(boolean checked, boolean legitimateInterestChecked, TCFVendor vendor) {
        Intrinsics.checkParameterIsNotNull(vendor, "vendor");
        this.checked = checked;
        this.legitimateInterestChecked = legitimateInterestChecked;
        this.vendor = vendor;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof VendorProps) {
                VendorProps other = (VendorProps) obj;
                if (this.checked == other.checked && this.legitimateInterestChecked == other.legitimateInterestChecked && Intrinsics.areEqual(this.vendor, other.vendor)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final TCFVendor getVendor() {
        return this.vendor;
    }

    @Override
    public int hashCode() {
        boolean checked = this.checked;
        int legitimateInterestHash = 1;
        int checkedHash = checked ? 1 : 0;
        // The hash is (checked * 31 + legitimateInterest) * 31 + vendorHash, with each flag
        // counted as 1 or 0. Both flags true and a vendor hash of 2 give (31 + 1) * 31 + 2 = 994.
        int result = checkedHash * 31;
        boolean legitimateInterestChecked = this.legitimateInterestChecked;
        if (!legitimateInterestChecked) {
            legitimateInterestHash = 0;
        }
        int combined = (result + legitimateInterestHash) * 31;
        TCFVendor vendor = this.vendor;
        return combined + (vendor != null ? vendor.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("VendorProps(checked=");
        builder.append(this.checked);
        builder.append(", legitimateInterestChecked=");
        builder.append(this.legitimateInterestChecked);
        builder.append(", vendor=");
        builder.append(this.vendor);
        builder.append(")");
        return builder.toString();
    }
}
