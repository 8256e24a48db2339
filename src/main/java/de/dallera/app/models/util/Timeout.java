/*
 * Tracks whether a fixed period has passed since the last newEvent call. Until the first newEvent,
 * and after reset, both isCoolingDown and isTimeout return false. Otherwise they split the elapsed
 * time at timeoutInMs, and a gap of exactly timeoutInMs still counts as cooling down.
 */
package de.dallera.app.models.util;

public final class Timeout {
    private long lastEvent;
    private boolean isReset;
    private final long timeoutInMs;

    public Timeout(long timeoutInMs) {
        this.timeoutInMs = timeoutInMs;
        this.isReset = true;
    }

    public final boolean isCoolingDown() {
        return !isReset && System.currentTimeMillis() - lastEvent <= timeoutInMs;
    }

    public final boolean isTimeout() {
        return !isReset && System.currentTimeMillis() - lastEvent > timeoutInMs;
    }

    public final void newEvent() {
        isReset = false;
        lastEvent = System.currentTimeMillis();
    }

    public final void reset() {
        isReset = true;
        lastEvent = 0;
    }
}
