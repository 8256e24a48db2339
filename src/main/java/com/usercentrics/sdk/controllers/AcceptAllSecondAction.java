/*
 * Singleton no-argument callback whose invoke does nothing and returns Unit. The CCPA accept
 * button hands it to acceptAllServices as the second callback.
 */
package com.usercentrics.sdk.controllers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AcceptAllSecondAction extends Lambda<Unit> implements Function0<Unit> {
    public static final AcceptAllSecondAction INSTANCE = new AcceptAllSecondAction();

    AcceptAllSecondAction() {
        super(0);
    }

    @Override
    public Unit invoke() {
        invokeAction();
        return Unit.INSTANCE;
    }

    public final void invokeAction() {
    }
}
