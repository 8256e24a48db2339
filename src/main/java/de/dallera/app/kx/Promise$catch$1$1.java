package de.dallera.app.kx;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class Promise$catch$1$1 extends Lambda implements Function1 {
    final Promise$catch$1 this$0;
    final Function1 $resolve;

    Promise$catch$1$1(Promise$catch$1 promise$catch$1, Function1 function1) {
        super(1);
        this.this$0 = promise$catch$1;
        this.$resolve = function1;
    }

    @Override
    public Object invoke(Object obj) {
        invoke((Result) obj);
        return Unit.INSTANCE;
    }

    // The handler only observes failures; the result is passed on unchanged either way.
    public final void invoke(Result result) {
        // Anything that is not a Failure is forwarded unchanged and skips the handler.
        if ((result instanceof Result.Success) || !(result instanceof Result.Failure)) {
            this.$resolve.invoke(result);
            return;
        }
        // The handler runs before the derived promise resolves. If it throws, the derived promise
        // never resolves.
        this.this$0.$handler.invoke(((Result.Failure) result).getError());
        // The same Failure goes on, so later then calls still see the error.
        this.$resolve.invoke(result);
    }
}
