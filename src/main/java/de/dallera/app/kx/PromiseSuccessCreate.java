/*
 * Create callback for Companion.success. It resolves the new promise with a Success that wraps the
 * stored value, while the Promise constructor is still running.
 */
package de.dallera.app.kx;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PromiseSuccessCreate extends Lambda implements Function1 {
    final Object value;

    PromiseSuccessCreate(Object value) {
        super(1);
        this.value = value;
    }

    @Override
    public Object invoke(Object obj) {
        invoke((Function1) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Function1 resolve) {
        resolve.invoke(new Result.Success(this.value));
    }
}
