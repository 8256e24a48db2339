package de.dallera.app.services;

/**
 * Single-method callback that hands a result back to the caller, often asynchronously.
 */
public interface Callback<T> {

    /**
     * Accept the value T. Call this callback whenever you want to return some
     * value to the caller!
     * @param result the value to return to the caller
     */
    void accept(T result);
}
