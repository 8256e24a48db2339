/*
 * Source-signal handler for then2, which flattens the promise returned by the transform. On
 * success, the inner promise is chained with then and catch_, so its value or its exception ends
 * up in the derived promise's resolve. A failure of the source skips the transform.
 */
package de.dallera.app.kx;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PromiseThen2Handler extends Lambda implements Function1 {
    final PromiseThen2Create create;
    final Function1 resolve;

    PromiseThen2Handler(PromiseThen2Create create, Function1 resolve) {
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
        // The transform runs here without a try, so an exception it throws leaves through the
        // source's emit or connect call.
        if (result instanceof Result.Success) {
            // Passed to then on the inner promise: on success it resolves the outer promise with
            // the inner value.
            final class ResolveHandler extends Lambda implements Function1 {
                ResolveHandler() {
                    super(1);
                }

                @Override
                public Object invoke(Object obj) {
                    emitValue(obj);
                    return Unit.INSTANCE;
                }

                public final void emitValue(Object value) {
                    resolve.invoke(new Result.Success(value));
                }
            }
            // Passed to catch_ after then: an inner failure travels through then as a Failure, and
            // catch_ hands its exception to this handler.
            final class RejectHandler extends Lambda implements Function1 {
                RejectHandler() {
                    super(1);
                }

                @Override
                public Object invoke(Object obj) {
                    invoke((Exception) obj);
                    return Unit.INSTANCE;
                }

                public final void invoke(Exception e) {
                    resolve.invoke(new Result.Failure(e));
                }
            }
            // Flatten the promise returned by the transform into this one.
            ((Promise) this.create.transform.invoke(((Result.Success) result).getValue())).then(new ResolveHandler()).catch_(new RejectHandler());
        } else if (result instanceof Result.Failure) {
            // The error is copied into a new Failure because the derived promise's type parameter
            // differs.
            this.resolve.invoke(new Result.Failure(((Result.Failure) result).getError()));
        }
    }
}
