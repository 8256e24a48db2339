/*
 * Holds three caller-supplied logging callbacks, one each for debug, warning and error, each
 * taking a message and a throwable, and hands them back through getters without ever invoking
 * them.
 */
package com.usercentrics.sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class UsercentricsLoggerDelegate {
    private final Function2<String, Throwable, Unit> logDebug;
    private final Function2<String, Throwable, Unit> logError;
    private final Function2<String, Throwable, Unit> logWarning;

    /**
     * Constructor
     *
     * @param logDebug Function2<String, Throwable, Unit>
     * @param logWarning Function2<String, Throwable, Unit>
     * @param logError Function2<String, Throwable, Unit>
     */
    public UsercentricsLoggerDelegate(Function2<? super String, ? super Throwable, Unit> logDebug, Function2<? super String, ? super Throwable, Unit> logWarning, Function2<? super String, ? super Throwable, Unit> logError) {
        // The casts only narrow the wildcard generic types seen by the compiler to the stored
        // type; because of erasure they perform no check at runtime.
        this.logDebug = (Function2<String, Throwable, Unit>) logDebug;
        this.logWarning = (Function2<String, Throwable, Unit>) logWarning;
        this.logError = (Function2<String, Throwable, Unit>) logError;
    }

    public final Function2<String, Throwable, Unit> getLogDebug() {
        return this.logDebug;
    }

    public final Function2<String, Throwable, Unit> getLogError() {
        return this.logError;
    }

    public final Function2<String, Throwable, Unit> getLogWarning() {
        return this.logWarning;
    }
}
