/*
 * Turns an OkHttp response into a typed result or a RestError by sorting its status code into
 * configured success or error sets and parsing the body with Gson into the Result or Error class.
 * processResult keeps the response and records failures through setError. onResult then calls
 * onError if an error was recorded and onSuccess otherwise. Both code sets start empty, so until
 * the setters are called every status takes the unexpected-code branch, which keeps the raw body
 * bytes. onPreExecute rejects sets that overlap.
 */
package de.dallera.app.tasks.nextgeneration;

import android.content.Context;

import de.dallera.app.models.gson.GsonUtil;
import de.dallera.app.util.ApiMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;

abstract public class GsonRestServiceTask<Result, Error>
        extends AbstractRestServiceTask<Result, Error> {

    private Response response;

    private byte[] responseBody;

    private final Class<Result> responseClass;

    private final Class<Error> errorClass;

    /**
     * Replaced as a whole by setSuccessResultCodes and never merged.
     */
    private Set<Integer> successStatusCodes;

    private Set<Integer> errorCodes;


    public GsonRestServiceTask(Context context, OkHttpClient okHttpClient, Class<Result> responseClass, Class<Error> errorClass) {
        super(context, okHttpClient);
        this.responseClass = responseClass;
        this.errorClass = errorClass;
        this.successStatusCodes = new HashSet<>();
        this.errorCodes = new HashSet<>();
    }

    /**
     * Example: success {200, 201} and error {201, 400} leave the intersection {201}, so the task
     * throws before any request work begins.
     */
    private void checkCodeSets() {
        final Set<Integer> intersection = new HashSet<>(successStatusCodes);
        intersection.retainAll(errorCodes);
        if (!intersection.isEmpty()) {
            throw new IllegalStateException("Codes must be success codes, or error codes, not both! See codes: " + intersection);
        }
    }

    private Set<Integer> convertToIntegerSet(int... status) {
        final Set<Integer> set = new HashSet<>(status.length);
        for (int s : status) {
            set.add(s);
        }
        return set;
    }

    private boolean isJsonArray(String jsonString) {
        // Only the first character is checked and no leading whitespace is skipped, so " [..." is
        // treated as a single object.
        return jsonString.startsWith("[");
    }

    /**
     * Reads each array element as a string, which for an object element gives its JSON text, and
     * parses it into errorClass. An empty array gives an empty list. Any failure, including the
     * checked JSONException, propagates unchanged.
     */
    private List<Error> parseJsonArray(String jsonArray, Class<Error> errorClass) {
        try {
            JSONArray  jsonArray1 = new JSONArray(jsonArray);
            List<String> list = new ArrayList<String>();

            for (int i = 0, count = jsonArray1.length(); i < count; i++) {
                String jsonObject = jsonArray1.getString(i);
                list.add(jsonObject);
            }

            List<Error> errors = new ArrayList<Error>();
            if (list.size() != 0) {
                Iterator<String> iterator = list.iterator();
                while (iterator.hasNext()) {
                    String str = iterator.next();
                    Object obj = GsonUtil.INSTANCE.createGson().fromJson(str, errorClass);
                    errors.add((Error) obj);
                }
            }
            return errors;
        }
        catch (Throwable e) {
            // pass parsing failures on unchanged to the caller
            throw sneakyThrow(e);
        }
    }

    public final Response getResponse() {
        return response;
    }

    public final byte[] getResponseBody() {
        return responseBody;
    }

    protected abstract void onError(RestError<Error> error);

    @Override
    protected void onPreExecute() {
        checkCodeSets();
        super.onPreExecute();
    }

    @Override
    protected void onResult(Result result) {
        // An error recorded during processResult takes priority, even when a result object was
        // also produced.
        RestError<Error> restError = getError();
        if (restError != null) {
            onError(restError);
        } else {
            onSuccess(result);
        }
    }

    protected abstract void onSuccess(Result result);

    /**
     * Consumes the body as a string, logs it with the status, and parses it as either an array or
     * a single error object. A missing body gives TransportErrorType.OTHER with httpStatus -1
     * through the one-argument RestError constructor.
     */
    protected final RestError<Error> processErrorResult(Response response) {
        ResponseBody body = response.body();
        RestError ret = null;
        if (body != null) {
            String responseString;
            try {
                responseString = body.string();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
            ApiMonitor.Companion.logFailure("Server Request", responseString, response.code());

            List errors = isJsonArray(responseString)
                    ? parseJsonArray(responseString, errorClass)
                    : Collections.singletonList(GsonUtil.INSTANCE.createGson().fromJson(responseString, errorClass));
            ret = new RestError(response.code(), errors);
        }
        else {
            ret = new RestError(RestError.TransportErrorType.OTHER);
        }
        return ret;
    }

    @Override
    protected Result processResult(int statusCode, Response response) {
        this.response = response;
        Result result = null;
        if (successStatusCodes.contains(statusCode)) {
            try {
                result = processSuccessResult(response);
            } catch (Exception e) {
                ApiMonitor.Companion.logProcessingError("Server Request", response.request().url().toString());
                setError(new RestError(RestError.TransportErrorType.RESPONSE_PROCESSING, e));
            }
        }
        else if (errorCodes.contains(statusCode)) {
            try {
                ApiMonitor.Companion.logApiError("Server Request", response.request().url().toString());
                RestError restError = processErrorResult(response);
                setError(restError);
            } catch (Exception e) {
                ApiMonitor.Companion.logApiProcessingError("Server Request", response.request().url().toString());
                setError(new RestError(RestError.TransportErrorType.RESPONSE_PROCESSING, e));
            }
        }
        else {
            try {
                ResponseBody body = response.body();
                if (body != null) {
                    // Kept so callers can inspect an unexpected body through getResponseBody; read
                    // failures are ignored, and the error is still recorded below.
                    responseBody = body.bytes();
                }
            } catch (IOException ignore) {}
            setError(new RestError(response.code(), Collections.emptyList()));
        }
        return result;
    }

    protected final Result processSuccessResult(Response response) {
        // A missing body logs null and returns null without recording an error, so onSuccess then
        // receives null.
        ResponseBody body = response.body();
        String jsonString = null;
        if (body != null) {
            try {
                jsonString = body.string();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
        ApiMonitor.Companion.logResult("Server Request", jsonString, response.code());
        return (jsonString != null)
                ? (Result)GsonUtil.INSTANCE.createGson().fromJson(jsonString, responseClass)
                : null;
    }

    public final void setErrorResultCodes(int... status) {
        // Calling this with no arguments empties the set.
        errorCodes = convertToIntegerSet(status);
    }

    public final void setResponse(Response response) {
        this.response = response;
    }

    public final void setResponseBody(byte[] responseBody) {
        this.responseBody = responseBody;
    }

    public final void setSuccessResultCodes(int... status) {
        successStatusCodes = convertToIntegerSet(status);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception propagates as-is. The
        // method never returns, and its RuntimeException return type only lets callers write
        // "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
