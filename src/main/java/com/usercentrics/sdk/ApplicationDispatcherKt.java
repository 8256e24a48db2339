package com.usercentrics.sdk;

import kotlinx.coroutines.a0;
import kotlinx.coroutines.y0;

public final class ApplicationDispatcherKt {
    /**
     * Created once when the class loads, so every caller shares this same instance.
     */
    private static final a0 ApplicationDispatcher = y0.c();

    public static final a0 getApplicationDispatcher() {
        return ApplicationDispatcher;
    }
}
