package de.dallera.app.kx;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class Promise$then$1 extends Lambda implements Function1 {
    final Function1 $transform;
    final Promise this$0;

    Promise$then$1(Promise promise, Function1 function1) {
        super(1);
        this.this$0 = promise;
        this.$transform = function1;
    }

    @Override
    public Object invoke(Object obj) {
        invoke((Function1) obj);
        return Unit.INSTANCE;
    }

    /**
     * Connects to the source when the derived promise is built. An already-settled source runs the
     * chain immediately.
     */
    public final void invoke(Function1 function1) {
        this.this$0.signal.connect(new Promise$then$1$1(this, function1));
    }
}
