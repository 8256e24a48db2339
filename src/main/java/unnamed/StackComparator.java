/*
 * Orders TCF stacks by ascending id, so the stack list can be sorted.
 */
package unnamed;

import com.usercentrics.sdk.services.tcf.interfaces.TCFStack;

import java.util.Comparator;

public final class StackComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return kotlin.comparisons.ComparisonsKt.compareValues(((TCFStack) first).getId(), ((TCFStack) second).getId());
    }
}
