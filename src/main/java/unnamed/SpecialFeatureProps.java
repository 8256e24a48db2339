/*
 * Holds one TCF special feature with a single checked flag, compared by value on both fields.
 */
package unnamed;

import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialFeature;

import kotlin.jvm.internal.Intrinsics;

public final class SpecialFeatureProps {
    private boolean checked;
    private TCFSpecialFeature specialFeature;

    /**
     * A null special feature is rejected. PropsMapper passes the feature's own consent as checked.
     */
    public SpecialFeatureProps(boolean checked, TCFSpecialFeature specialFeature) {
        Intrinsics.checkParameterIsNotNull(specialFeature, "specialFeature");
        this.checked = checked;
        this.specialFeature = specialFeature;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof SpecialFeatureProps) {
                SpecialFeatureProps other = (SpecialFeatureProps) obj;
                // Equal only when both the flag and the special feature are equal.
                if (this.checked == other.checked && Intrinsics.areEqual(this.specialFeature, other.specialFeature)) {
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

    public final TCFSpecialFeature getSpecialFeature() {
        return this.specialFeature;
    }

    @Override
    public int hashCode() {
        boolean checked = this.checked;
        int checkedHash = checked ? 1 : 0;
        // The hash is checked (1 or 0) * 31 plus the feature's hash. A checked feature with hash 4
        // gives 35, and an unchecked one gives 4.
        int result = checkedHash * 31;
        TCFSpecialFeature specialFeature = this.specialFeature;
        return result + (specialFeature != null ? specialFeature.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("SpecialFeatureProps(checked=");
        builder.append(this.checked);
        builder.append(", specialFeature=");
        builder.append(this.specialFeature);
        builder.append(")");
        return builder.toString();
    }
}
