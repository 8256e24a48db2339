/*
 * Shared Boolean callback whose accept ignores its argument, for callers needing none.
 */
package de.dallera.app.services;

final class NoOpBooleanCallback<T> implements Callback<Boolean> {
    public static final NoOpBooleanCallback INSTANCE = new NoOpBooleanCallback();

    @Override
    public final void accept(Boolean bool) {
    }
}
