package de.dallera.app.kx;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class Promise$Companion$failure$1 extends Lambda implements Function1 {
    final Exception $error;

    Promise$Companion$failure$1(Exception exc) {
        super(1);
        this.$error = exc;
    }

    @Override
    public Object invoke(Object obj) {
        invoke((Function1) obj);
        return Unit.INSTANCE;
    }

    /**
     * Resolves synchronously with the stored exception, so handlers connected later receive the
     * Failure from the cache.
     */
    public final void invoke(Function1 function1) {
        function1.invoke(new Result.Failure(this.$error));
    }
}
