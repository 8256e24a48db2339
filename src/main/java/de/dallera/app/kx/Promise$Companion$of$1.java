package de.dallera.app.kx;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class Promise$Companion$of$1 extends Lambda implements Function1 {
    final Function0 $function;

    Promise$Companion$of$1(Function0 function0) {
        super(1);
        this.$function = function0;
    }

    @Override
    public Object invoke(Object obj) {
        invoke((Function1) obj);
        return Unit.INSTANCE;
    }

    /**
     * The function runs during Promise construction, and Result.of turns a thrown Exception into a
     * Failure instead of letting it escape.
     */
    public final void invoke(Function1 function1) {
        function1.invoke(Result.Companion.of(this.$function));
    }
}
