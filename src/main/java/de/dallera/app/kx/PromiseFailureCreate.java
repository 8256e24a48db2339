/*
 * Create callback for Companion.failure. It resolves the new promise with a Failure that wraps the
 * stored exception, while the Promise constructor is still running.
 */
package de.dallera.app.kx;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PromiseFailureCreate extends Lambda implements Function1 {
    final Exception error;

    PromiseFailureCreate(Exception error) {
        super(1);
        this.error = error;
    }

    @Override
    public Object invoke(Object obj) {
        invoke((Function1) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Function1 resolve) {
        resolve.invoke(new Result.Failure(this.error));
    }
}
