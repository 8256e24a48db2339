/*
 * Create callback for Companion.of. Result.Companion.of runs the function right away and turns any
 * Exception into a Failure, so the promise is already resolved when its constructor returns.
 */
package de.dallera.app.kx;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PromiseOfCreate extends Lambda implements Function1 {
    final Function0 function;

    PromiseOfCreate(Function0 function) {
        super(1);
        this.function = function;
    }

    @Override
    public Object invoke(Object obj) {
        invoke((Function1) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Function1 resolve) {
        resolve.invoke(Result.Companion.of(this.function));
    }
}
