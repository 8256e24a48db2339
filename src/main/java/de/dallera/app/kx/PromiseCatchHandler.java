/*
 * Source-signal handler for catch_, which forwards every result to the derived promise's resolve.
 */
package de.dallera.app.kx;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PromiseCatchHandler extends Lambda implements Function1 {
    final PromiseCatchCreate create;
    final Function1 resolve;

    PromiseCatchHandler(PromiseCatchCreate create, Function1 resolve) {
        super(1);
        this.create = create;
        this.resolve = resolve;
    }

    @Override
    public Object invoke(Object obj) {
        invoke((Result) obj);
        return Unit.INSTANCE;
    }

    // The handler only observes failures; the result is passed on unchanged either way.
    public final void invoke(Result result) {
        // Anything that is not a Failure is forwarded straight away.
        if ((result instanceof Result.Success) || !(result instanceof Result.Failure)) {
            this.resolve.invoke(result);
            return;
        }
        // The user handler runs before resolve, so if it throws, the derived promise is never
        // resolved and the exception leaves through the source's emit or connect call.
        this.create.handler.invoke(((Result.Failure) result).getError());
        this.resolve.invoke(result);
    }
}
