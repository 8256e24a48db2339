/*
 * Exposes one shared coroutine dispatcher, fixed at class load to the main dispatcher, through a
 * static getter.
 */
package com.usercentrics.sdk;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

public final class ApplicationDispatcherKt {
    private static final CoroutineDispatcher ApplicationDispatcher = Dispatchers.getMain();

    public static final CoroutineDispatcher getApplicationDispatcher() {
        return ApplicationDispatcher;
    }
}
