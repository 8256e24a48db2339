/*
 * Immutable pair that holds a result handler and an error handler of any types. Either may be
 * null, and the no-argument constructor sets both to null.
 */
package de.dallera.app.services.notifications;

final class ActionCallback<R, E> {

    private final R onResult;
    private final E onError;

    public ActionCallback() {
        this(null, null);
    }

    public ActionCallback(R result, E error) {
        this.onResult = result;
        this.onError = error;
    }

    public final E getOnError() {
        return this.onError;
    }

    public final R getOnResult() {
        return this.onResult;
    }
}
