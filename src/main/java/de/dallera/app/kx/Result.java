/*
 * Holds either a value (Success) or an exception (Failure). map sends its transform through
 * Companion.of, so an exception thrown by the transform becomes a Failure, whereas flatmap calls
 * its function directly and lets exceptions propagate. A Failure never runs the function it is
 * given and passes its error on. get returns the value or rethrows the stored exception.
 */
package de.dallera.app.kx;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public abstract class Result<T> {
    public static final Companion Companion = new Companion(null);

    private Result() {
    }

    /**
     * Success and Failure call this with null, and the argument is ignored.
     */
    public Result(Object defaultConstructorMarker) {
        this();
    }

    public abstract <R> Result<R> flatmap(Function1<? super T, ? extends Result<? extends R>> function1);

    public abstract T get() throws Exception;

    public abstract <R> Result<R> map(Function1<? super T, ? extends R> function1);

    public static final class Success<T> extends Result<T> {
        private final T value;

        public Success(T t) {
            super(null);
            this.value = t;
        }

        public final T getValue() {
            return this.value;
        }

        @Override
        public T get() {
            return this.value;
        }

        @Override
        public <R> Result<R> map(Function1<? super T, ? extends R> function1) {
            final class MapAction extends Lambda<R> implements Function0<R> {
                final Function1 $transform;

                MapAction(Function1 transform) {
                    super(0);
                    this.$transform = transform;
                }

                @Override
                public final R invoke() {
                    return (R) $transform.invoke(Result.Success.this.getValue());
                }
            }
            // For example, Success(2) with a transform that adds 1 gives Success(3); if the
            // transform throws an IllegalStateException, the result is a Failure holding that
            // exception.
            return Result.Companion.of(new MapAction(function1));
        }

        @Override
        public <R> Result<R> flatmap(Function1<? super T, ? extends Result<? extends R>> function1) {
            // The function's Result is returned as it is, and any exception it throws propagates.
            return (Result) function1.invoke(this.value);
        }
    }

    public static final class Failure<T> extends Result<T> {
        private final Exception error;

        public Failure(Exception exc) {
            super(null);
            this.error = exc;
        }

        public final Exception getError() {
            return this.error;
        }

        @Override
        public T get() throws Exception {
            // The same exception instance is thrown on every call.
            throw this.error;
        }

        @Override
        public <R> Result<R> map(Function1<? super T, ? extends R> function1) {
            // A new Failure with the same error, since the type parameter changes; the transform
            // never runs.
            return new Failure(this.error);
        }

        @Override
        public <R> Result<R> flatmap(Function1<? super T, ? extends Result<? extends R>> function1) {
            return new Failure(this.error);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object defaultConstructorMarker) {
            this();
        }

        public final <T> Result<T> of(Function0<? extends T> function0) {
            Result result;
            try {
                result = new Success<>(function0.invoke());
            } catch (Exception e) {
                result = new Failure(e);
            }
            return result;
        }
    }
}
