/*
 * Orders TCF special features by ascending id, so the special feature list can be sorted.
 */
package unnamed;

import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialFeature;

import java.util.Comparator;

public final class SpecialFeatureComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return kotlin.comparisons.ComparisonsKt.compareValues(((TCFSpecialFeature) first).getId(), ((TCFSpecialFeature) second).getId());
    }
}
