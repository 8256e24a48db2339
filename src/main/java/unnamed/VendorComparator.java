/*
 * Orders TCF vendors by ascending id, so the vendor list can be sorted.
 */
package unnamed;

import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;

import java.util.Comparator;

public final class VendorComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return kotlin.comparisons.ComparisonsKt.compareValues(((TCFVendor) first).getId(), ((TCFVendor) second).getId());
    }
}
