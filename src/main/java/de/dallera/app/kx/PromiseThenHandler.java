/*
 * Source-signal handler for then, which maps a success value through the transform and passes
 * failures on.
 */
package de.dallera.app.kx;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PromiseThenHandler extends Lambda implements Function1 {
    final PromiseThenCreate create;
    final Function1 resolve;

    PromiseThenHandler(PromiseThenCreate create, Function1 resolve) {
        super(1);
        this.create = create;
        this.resolve = resolve;
    }

    @Override
    public Object invoke(Object obj) {
        invoke((Result) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Result result) {
        Function1 resolve = this.resolve;
        if (result instanceof Result.Success) {
            // For example, a transform that doubles its argument turns Success(3) into Success(6).
            // An exception from the transform is not caught, so resolve is not called.
            result = new Result.Success(this.create.transform.invoke(((Result.Success) result).getValue()));
        } else if (result instanceof Result.Failure) {
            // The same error is kept, rewrapped for the new type parameter.
            result = new Result.Failure(((Result.Failure) result).getError());
        } else {
            // Reached only for a Result that is neither a Success nor a Failure.
            throw new NoWhenBranchMatchedException();
        }
        resolve.invoke(result);
    }
}
