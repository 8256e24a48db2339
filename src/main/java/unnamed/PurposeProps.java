/*
 * Holds one TCF purpose together with its consent and legitimate interest checked flags, compared
 * by value on all three fields. The flags are set at construction; PropsMapper fills them from the
 * purpose's own consent values.
 */
package unnamed;

import com.usercentrics.sdk.services.tcf.interfaces.TCFPurpose;

import kotlin.jvm.internal.Intrinsics;

public final class PurposeProps {
    private boolean checked;
    private boolean legitimateInterestChecked;
    private TCFPurpose purpose;

    /**
     * A null purpose is rejected; the two flags may take any combination.
     */
    public PurposeProps(boolean checked, boolean legitimateInterestChecked, TCFPurpose purpose) {
        Intrinsics.checkParameterIsNotNull(purpose, "purpose");
        this.checked = checked;
        this.legitimateInterestChecked = legitimateInterestChecked;
        this.purpose = purpose;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof PurposeProps) {
                PurposeProps other = (PurposeProps) obj;
                if (this.checked == other.checked && this.legitimateInterestChecked == other.legitimateInterestChecked && Intrinsics.areEqual(this.purpose, other.purpose)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final boolean getChecked() {
        return this.checked;
    }

    public final TCFPurpose getPurpose() {
        return this.purpose;
    }

    @Override
    public int hashCode() {
        boolean checked = this.checked;
        int legitimateInterestHash = 1;
        int checkedHash = checked ? 1 : 0;
        // The hash is (checked * 31 + legitimateInterest) * 31 + purposeHash, with each flag
        // counted as 1 or 0. Checked true, legitimate interest false and a purpose hash of 10 give
        // (31 + 0) * 31 + 10 = 971.
        int result = checkedHash * 31;
        boolean legitimateInterestChecked = this.legitimateInterestChecked;
        if (!legitimateInterestChecked) {
            legitimateInterestHash = 0;
        }
        int combined = (result + legitimateInterestHash) * 31;
        TCFPurpose purpose = this.purpose;
        return combined + (purpose != null ? purpose.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("PurposeProps(checked=");
        builder.append(this.checked);
        builder.append(", legitimateInterestChecked=");
        builder.append(this.legitimateInterestChecked);
        builder.append(", purpose=");
        builder.append(this.purpose);
        builder.append(")");
        return builder.toString();
    }
}
