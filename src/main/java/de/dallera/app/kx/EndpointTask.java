/*
 * Runs one HTTP request for an Endpoint on an AsyncTask background thread and delivers the outcome
 * to a resolve callback as a Result. doInBackground builds the request, executes it synchronously
 * through the Firebase Performance OkHttp wrapper, and decodes a successful body with the
 * endpoint's decode function. IO errors, non-2xx codes and cancellation become Failure results.
 * The in-flight Call is kept in a field so that onCancelled can abort it, and resolve runs from
 * either onPostExecute or onCancelled.
 */
package de.dallera.app.kx;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import de.dallera.app.models.gson.GsonRequestBody;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class EndpointTask<T> extends AsyncTask<Object, Void, Result<? extends T>> {
    private final OkHttpClient client;
    /**
     * Set while a request is being executed and cleared once a response arrives or on
     * cancellation; written on the background thread and read in onCancelled.
     */
    private Call call;
    private final Endpoint<T> endpoint;
    private final Function1<Result<? extends T>, Unit> resolve;

    public EndpointTask(OkHttpClient okHttpClient, Function1<? super Result<? extends T>, Unit> resolve, Endpoint<T> endpoint) {
        Intrinsics.checkNotNullParameter(okHttpClient, "client");
        Intrinsics.checkNotNullParameter(resolve, "resolve");
        Intrinsics.checkNotNullParameter(endpoint, "endpoint");
        this.client = okHttpClient;
        this.resolve = (Function1<Result<? extends T>, Unit>) resolve;
        this.endpoint = endpoint;
    }

    @Override
    protected Result<T> doInBackground(Object... params) {
        Intrinsics.checkNotNullParameter(params, "params");
        // Returns before any request is sent when the task was cancelled before it started
        // working.
        if (isCancelled()) {
            return new Result.Failure<>(new IOException("Cancelled"));
        }
        // The first parameter, if any, is sent as the JSON request body.
        GsonRequestBody body = params.length != 0 ? new GsonRequestBody(params[0]) : null;
        // The endpoint method's enum name is used as the HTTP verb; OkHttp's method() rejects a
        // null body for verbs that require one, such as POST.
        Request request = new Request.Builder().addHeader("accept", "application/json").url(endpoint.getUrl())
                .method(endpoint.getMethod().name(), body).build();
        Call call = client.newCall(request);
        this.call = call;
        try {
            if (call != null) {
                // The try-with-resources closes the response, and with it the body stream, after
                // decoding or on any exit.
                try (Response response = FirebasePerfOkHttpClient.execute(call)) {
                    // Cleared before any return so that a later onCancelled has no finished call
                    // left to cancel.
                    this.call = null;
                    // A cancel that arrives during the request still yields a Failure rather than
                    // a decoded value.
                    if (isCancelled()) {
                        return new Result.Failure<>(new IOException("Cancelled"));
                    }
                    // isSuccessful covers codes 200 through 299; for example, a 404 becomes
                    // Failure("invalid HTTP response") without the body being read.
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = response.body();
                        if (responseBody == null) {
                            throw new IOException("missing body");
                        }
                        // Decoding runs inside the try, so an IOException thrown while reading the
                        // stream also becomes a Failure.
                        T decoded = endpoint.getDecode().invoke(responseBody.byteStream());
                        return new Result.Success<>(decoded);
                    }
                    return new Result.Failure<>(new IOException("invalid HTTP response"));
                }
            }
            Intrinsics.throwNpe();
        } catch (IOException e) {
            return new Result.Failure<>(e);
        }
        throw null;
    }

    @Override
    protected void onCancelled(Result<? extends T> result) {
        // AsyncTask calls this instead of onPostExecute after cancel; it cancels any call still
        // recorded in the field.
        Call call = this.call;
        if (call != null) {
            call.cancel();
        }
        this.call = null;
        // The result may be null here, so a cancellation Failure is substituted and resolve still
        // receives a value.
        if (result == null) {
            result = new Result.Failure(new IOException("Cancelled"));
        }
        this.resolve.invoke(result);
    }

    @Override
    protected void onPostExecute(Result<? extends T> result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // Both Success and Failure reach resolve through this path.
        this.resolve.invoke(result);
    }
}
