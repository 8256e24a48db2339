/*
 * A promise that is resolved at most once with a Result, and that runs its handlers in the same
 * call that resolves it. The constructor gives its create callback a resolve function that emits
 * into a SingleSignalProducer. The then, then2 and catch_ methods each build a new promise whose
 * create callback connects a handler to this promise's signal. Companion factories wrap a plain
 * value, an exception or a computation.
 */
package de.dallera.app.kx;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class Promise<T> {
    public static final Companion Companion = new Companion(null);
    /**
     * Package-visible so that the create callbacks of derived promises can connect handlers to it.
     */
    final SingleSignalProducer<Result<T>> signal;

    // Holds at most one event; handlers connected after it was emitted are called with the cached event at once.
    static final class SingleSignalProducer<E> {
        private E cachedEvent;
        private final ArrayList<Function1<E, Unit>> handlers = new ArrayList<>();

        public SingleSignalProducer() {
        }

        public final void connect(Function1<? super E, Unit> handler) {
            E cachedEvent = this.cachedEvent;
            // A null cachedEvent means nothing has been emitted yet.
            if (cachedEvent != null) {
                handler.invoke(cachedEvent);
            } else {
                handlers.add((Function1<E, Unit>) handler);
            }
        }

        public final void emit(E cachedEvent) {
            // A create callback that calls resolve a second time ends up here.
            if (this.cachedEvent != null) {
                throw new RuntimeException("promise already resolved");
            }
            // This is stored before the loop, so a handler that connects another handler during
            // the loop has it invoked at once and never adds to the list while it is being
            // iterated.
            this.cachedEvent = cachedEvent;
            // Handlers run in connection order, and the list is never cleared.
            for (Function1<E, Unit> handler : handlers) {
                handler.invoke(cachedEvent);
            }
        }
    }

    public Promise(Function1<? super Function1<? super Result<? extends T>, Unit>, Unit> create) {
        // This must be assigned before create runs, because create may call resolve at once (as
        // the success and failure factories do), and that emits into signal.
        this.signal = new SingleSignalProducer<>();
        final class EmitHandler extends Lambda implements Function1 {
            EmitHandler() {
                super(1);
            }

            @Override
            public Object invoke(Object o1) {
                invoke((Result) o1);
                return Unit.INSTANCE;
            }

            public final void invoke(Result<? extends T> it) {
                Promise.this.signal.emit((Result<T>) it);
            }
        }
        // create runs synchronously inside the constructor.
        create.invoke((Function1<? super Result<? extends T>, Unit>) (Object) new EmitHandler());
    }

    /**
     * The returned promise resolves with this promise's result unchanged; the handler only sees
     * the failure's exception.
     */
    public final Promise<T> catch_(Function1<? super Exception, Unit> handler) {
        return new Promise<>(new PromiseCatchCreate(this, handler));
    }

    public final <R> Promise<R> then(Function1<? super T, ? extends R> transform) {
        return new Promise<>(new PromiseThenCreate(this, transform));
    }

    /**
     * The transform returns a promise, and the returned promise resolves when that inner promise
     * does.
     */
    public final <R> Promise<R> then2(Function1<? super T, Promise<R>> transform) {
        return new Promise<>(new PromiseThen2Create(this, transform));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object defaultConstructorMarker) {
            this();
        }

        /**
         * The function runs during this call, and any Exception it throws becomes a Failure.
         */
        public final <T> Promise<T> of(Function0<? extends T> function) {
            return new Promise<>(new PromiseOfCreate(function));
        }

        public final <T> Promise<T> success(T t) {
            return new Promise<>(new PromiseSuccessCreate(t));
        }

        public final <T> Promise<T> failure(Exception exc) {
            return new Promise<>(new PromiseFailureCreate(exc));
        }
    }
}
