/*
 * Orders TCF purposes by ascending id, so the purpose list can be sorted.
 */
package unnamed;

import com.usercentrics.sdk.services.tcf.interfaces.TCFPurpose;

import java.util.Comparator;

public final class PurposeComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return kotlin.comparisons.ComparisonsKt.compareValues(((TCFPurpose) first).getId(), ((TCFPurpose) second).getId());
    }
}
