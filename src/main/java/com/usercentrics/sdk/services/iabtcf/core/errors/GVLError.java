/*
 * A checked throwable that extends Throwable directly, carrying a message and a fixed name
 * returned by getName.
 */
package com.usercentrics.sdk.services.iabtcf.core.errors;

public final class GVLError extends Throwable {
    private final String name;

    public GVLError(String message) {
        super(message);
        this.name = "GVLError";
    }

    public final String getName() {
        return this.name;
    }
}
