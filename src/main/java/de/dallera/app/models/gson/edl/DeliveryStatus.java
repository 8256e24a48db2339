/*
 * Holds the result of a booking: a required state and status code, plus an optional description
 * and timestamp. All four are fixed at construction and exposed through getters.
 */
package de.dallera.app.models.gson.edl;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class DeliveryStatus implements Serializable {
    private final String bookingTimestamp;
    private final BookingState state;
    private final BookingState statusCode;
    private final String statusDescription;

    /**
     * state and statusCode throw on null; the two strings may be null.
     */
    public DeliveryStatus(BookingState state, BookingState statusCode, String statusDescription, String bookingTimestamp) {
        Intrinsics.checkParameterIsNotNull(state, "state");
        Intrinsics.checkParameterIsNotNull(statusCode, "statusCode");
        this.state = state;
        this.statusCode = statusCode;
        this.statusDescription = statusDescription;
        this.bookingTimestamp = bookingTimestamp;
    }

    /**
     * Bits of mask choose defaults. With bit value 4 set, the description becomes null, and with 8
     * the timestamp does. Mask 12 drops both, while mask 0 keeps every argument. The last
     * parameter is ignored.
     */
    public DeliveryStatus(BookingState state, BookingState statusCode, String statusDescription, String bookingTimestamp, int mask, Object defaultConstructorMarker) {
        this(state, statusCode, (mask & 4) != 0 ? null : statusDescription, (mask & 8) != 0 ? null : bookingTimestamp);
    }

    public final String getBookingTimestamp() {
        return this.bookingTimestamp;
    }

    public final BookingState getState() {
        return this.state;
    }

    public final BookingState getStatusCode() {
        return this.statusCode;
    }

    public final String getStatusDescription() {
        return this.statusDescription;
    }
}
