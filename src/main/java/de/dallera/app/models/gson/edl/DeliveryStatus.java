package de.dallera.app.models.gson.edl;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class DeliveryStatus implements Serializable {
    private final String bookingTimestamp;
    private final BookingState state;
    private final BookingState statusCode;
    private final String statusDescription;

    /**
     * state and statusCode share the BookingState type, so both draw on the same set of values.
     */
    public DeliveryStatus(BookingState bookingState, BookingState bookingState2, String str, String str2) {
        Intrinsics.checkParameterIsNotNull(bookingState, "state");
        Intrinsics.checkParameterIsNotNull(bookingState2, "statusCode");
        this.state = bookingState;
        this.statusCode = bookingState2;
        this.statusDescription = str;
        this.bookingTimestamp = str2;
    }

    /**
     * Default-argument bridge: bit 4 of the mask nulls statusDescription and bit 8 nulls
     * bookingTimestamp. For example, mask 12 drops both; mask 8 keeps the description.
     */
    public DeliveryStatus(BookingState bookingState, BookingState bookingState2, String str, String str2, int i, Object defaultConstructorMarker) {
        this(bookingState, bookingState2, (i & 4) != 0 ? null : str, (i & 8) != 0 ? null : str2);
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
