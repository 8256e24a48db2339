/*
 * Produces a numeric string ID from the current epoch seconds and a random number.
 */
package app.data;

import java.util.Arrays;

import kotlin.jvm.internal.StringCompanionObject;
import kotlin.jvm.internal.Intrinsics;

public final class IdGenerator {
    // "6", then the epoch seconds padded to 10 digits, then a random number padded to 8 digits
    public static final String generateId() {
        long currentTimeSeconds = System.currentTimeMillis() / ((long) 1000);
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        // nextLong(100000000) yields 0 to 99999999, which always fits the 8 digits. For 42 seconds
        // and a random value of 7, the result is 6000000004200000007, which is 19 characters.
        String format = String.format("6%010d%08d", Arrays.copyOf(new Object[]{Long.valueOf(currentTimeSeconds), Long.valueOf(kotlin.random.Random.Default.nextLong(100000000L))}, 2));
        Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
        return format;
    }
}
