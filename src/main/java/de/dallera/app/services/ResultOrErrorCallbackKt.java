package de.dallera.app.services;

/**
 * Holds no members; the callback type itself is ResultOrErrorCallback.
 */
public final class ResultOrErrorCallbackKt {
}
