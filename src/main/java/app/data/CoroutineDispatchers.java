/*
 * Bundles the main, default and IO coroutine dispatchers into one immutable value, so callers can
 * receive all three together and tests can pass in their own. The constructor rejects a null for
 * any of them. Equals, hashCode and toString all use the three fields in the same order: main,
 * default, IO.
 */
package app.data;

import kotlinx.coroutines.CoroutineDispatcher;

import kotlin.jvm.internal.Intrinsics;

public final class CoroutineDispatchers {
    private final CoroutineDispatcher defaultDispatcher;
    private final CoroutineDispatcher ioDispatcher;
    private final CoroutineDispatcher mainDispatcher;

    /**
     * Each null check throws before any field is assigned, so the constructor never returns a
     * partly filled instance.
     */
    public CoroutineDispatchers(CoroutineDispatcher mainDispatcher, CoroutineDispatcher defaultDispatcher, CoroutineDispatcher ioDispatcher) {
        Intrinsics.checkParameterIsNotNull(mainDispatcher, "mainDispatcher");
        Intrinsics.checkParameterIsNotNull(defaultDispatcher, "defaultDispatcher");
        Intrinsics.checkParameterIsNotNull(ioDispatcher, "ioDispatcher");
        this.mainDispatcher = mainDispatcher;
        this.defaultDispatcher = defaultDispatcher;
        this.ioDispatcher = ioDispatcher;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CoroutineDispatchers) {
                CoroutineDispatchers other = (CoroutineDispatchers) obj;
                // Two bundles are equal only when all three dispatchers are pairwise equal;
                // areEqual also treats two nulls as equal.
                if (Intrinsics.areEqual(this.mainDispatcher, other.mainDispatcher) && Intrinsics.areEqual(this.defaultDispatcher, other.defaultDispatcher) && Intrinsics.areEqual(this.ioDispatcher, other.ioDispatcher)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final CoroutineDispatcher getDefaultDispatcher() {
        return this.defaultDispatcher;
    }

    public final CoroutineDispatcher getIoDispatcher() {
        return this.ioDispatcher;
    }

    @Override
    public int hashCode() {
        CoroutineDispatcher mainDispatcher = this.mainDispatcher;
        // Combines the field hashes as ((main * 31) + default) * 31 + io. For example, hashes 1, 2
        // and 3 give (31 + 2) * 31 + 3 = 1026.
        int result = (mainDispatcher != null ? mainDispatcher.hashCode() : 0) * 31;
        CoroutineDispatcher defaultDispatcher = this.defaultDispatcher;
        int combined = (result + (defaultDispatcher != null ? defaultDispatcher.hashCode() : 0)) * 31;
        CoroutineDispatcher ioDispatcher = this.ioDispatcher;
        return combined + (ioDispatcher != null ? ioDispatcher.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("CoroutineDispatchers(mainDispatcher=");
        builder.append(this.mainDispatcher);
        builder.append(", defaultDispatcher=");
        builder.append(this.defaultDispatcher);
        builder.append(", ioDispatcher=");
        builder.append(this.ioDispatcher);
        builder.append(")");
        return builder.toString();
    }
}
