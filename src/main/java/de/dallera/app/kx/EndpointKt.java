package de.dallera.app.kx;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;

public final class EndpointKt {
    /**
     * Nothing is sent until the Promise calls its executor; each call then starts a fresh
     * EndpointTask.
     */
    public static final <T> Promise<T> execute(OkHttpClient okHttpClient, Endpoint<T> endpoint) {
        Intrinsics.checkNotNullParameter(okHttpClient, "$this$execute");
        Intrinsics.checkNotNullParameter(endpoint, "endpoint");
        // The promise hands its resolver to a background task that runs the request.
        return new Promise<>(new Function1<Function1<? super Result<? extends T>, Unit>, Unit>() {
            @Override
            public Unit invoke(Function1<? super Result<? extends T>, Unit> resolve) {
                Intrinsics.checkNotNullParameter(resolve, "resolve");
                // execute() gets no parameters here, so this path always sends a request without a
                // body.
                new EndpointTask<>(okHttpClient, resolve, endpoint).execute();
                return Unit.INSTANCE;
            }
        });
    }

    public static final <T> Endpoint<T> get(String str) {
        Intrinsics.checkNotNullParameter(str, "url");
        Endpoint.Method method = Endpoint.Method.GET;
        // Needs a reified type, so this body is only usable when inlined.
        Intrinsics.needClassReification();
        throw null;
    }
}
