/*
 * Immutable description of a failed request: its HTTP status, a transport category, the parsed API
 * error objects and a causing exception. Every public constructor funnels into the private one.
 * Those without a status use -1, those without API errors use an empty list, and those without a
 * category use OTHER.
 */
package de.dallera.app.tasks.nextgeneration;

import java.util.Collections;
import java.util.List;

public final class RestError<ApiErrorType> {

    private final int httpStatus;

    private final TransportErrorType errorType;

    private final List<ApiErrorType> apiErrors;

    private final Exception exception;

    public RestError(int httpStatus, Exception exception) {
        this(httpStatus, TransportErrorType.OTHER, Collections.emptyList(), exception);
    }

    public RestError(TransportErrorType errorType) {
        this(errorType, null);
    }

    private RestError(int httpStatus, TransportErrorType errorType, List<? extends ApiErrorType> apiErrors, Exception exception) {
        this.httpStatus = httpStatus;
        this.errorType = errorType;
        // An unchecked cast of the wildcard list. The list is stored by reference as given, not
        // copied.
        this.apiErrors = (List<ApiErrorType>) apiErrors;
        this.exception = exception;
    }

    public RestError(int httpStatus, List<? extends ApiErrorType> apiErrors) {
        this(httpStatus, TransportErrorType.OTHER, apiErrors, null);
    }

    public RestError(TransportErrorType errorType, Exception exception) {
        this(-1, errorType, Collections.emptyList(), exception);
    }

    public final List<ApiErrorType> getApiErrors() {
        return this.apiErrors;
    }

    public final TransportErrorType getErrorType() {
        return this.errorType;
    }

    public final Exception getException() {
        return this.exception;
    }

    public final int getHttpStatus() {
        return this.httpStatus;
    }

    public final boolean hasApiErrors() {
        List<ApiErrorType> apiErrors = this.apiErrors;
        // False for an empty list. It is null only if a caller passes null to the status-and-list
        // constructor.
        return apiErrors != null && !apiErrors.isEmpty();
    }

    public final boolean isNoNetworkError() {
        return this.errorType == TransportErrorType.NO_NETWORK;
    }

    public final boolean isOtherError() {
        // Also true for HTTP errors carrying parsed API errors, because those constructors use
        // OTHER; a 400 with error bodies is an example.
        return this.errorType == TransportErrorType.OTHER;
    }

    public enum TransportErrorType {
        NO_NETWORK,
        TIMEOUT,
        SERVER,
        TRANSMISSION,
        RESPONSE_PROCESSING,
        OTHER
    }
}
