package de.dallera.app.services;

/**
 * Receives the outcome of a request, either a result or an error of the given types.
 */
public interface ResultOrErrorCallback<Result, Error> {
    void onError(Error error);

    void onResult(Result Result);
}
