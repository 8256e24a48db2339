package de.dallera.app.kx;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class Promise$then$1$1 extends Lambda implements Function1 {
    final Promise$then$1 this$0;
    final Function1 $resolve;

    Promise$then$1$1(Promise$then$1 promise$then$1, Function1 function1) {
        super(1);
        this.this$0 = promise$then$1;
        this.$resolve = function1;
    }

    @Override
    public Object invoke(Object obj) {
        invoke((Result) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Result result) {
        Function1 function1 = this.$resolve;
        if (result instanceof Result.Success) {
            // Exceptions from transform are not caught here. They propagate to whoever emitted or
            // connected.
            result = new Result.Success(this.this$0.$transform.invoke(((Result.Success) result).getValue()));
        } else if (result instanceof Result.Failure) {
            // Rewrapped so the type parameter can change; the exception instance is kept.
            result = new Result.Failure(((Result.Failure) result).getError());
        } else {
            // Reached only by a Result that is neither Success nor Failure.
            throw new NoWhenBranchMatchedException();
        }
        function1.invoke(result);
    }
}
