package de.dallera.app.kx;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class Promise$Companion$success$1 extends Lambda implements Function1 {
    final Object $value;

    Promise$Companion$success$1(Object obj) {
        super(1);
        this.$value = obj;
    }

    @Override
    public Object invoke(Object obj) {
        invoke((Function1) obj);
        return Unit.INSTANCE;
    }

    /**
     * Resolves synchronously with the value, so handlers connected later get the Success from the
     * cache.
     */
    public final void invoke(Function1 function1) {
        function1.invoke(new Result.Success(this.$value));
    }
}
