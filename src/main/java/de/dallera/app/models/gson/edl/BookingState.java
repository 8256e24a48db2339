/*
 * Lists the outcomes a booking request can report and maps their names back to constants. byValue
 * tests the input against eight names in order and returns UNKNOWN when none matches, so
 * unrecognised non-null text does not throw.
 */
package de.dallera.app.models.gson.edl;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public enum BookingState implements Serializable {
    SUCCESS,
    /**
     * Shares its name with a BookableState constant, but the two enums are separate types and
     * nothing here converts between them.
     */
    BOOKABLE,
    BOOKING_CHANNEL,
    NOT_BOOKABLE,
    BOOKED_NOT_CANCELABLE,
    FORECAST,
    STATUS_CODE_LOCATION,
    ATG_RESTRICTIONS,
    /**
     * Catch-all for any name byValue does not recognise.
     */
    UNKNOWN;
    
    public static final Companion Companion = new Companion(null);

    // Companion members that Kotlin code calls as statics of this class.
    public static BookingState byValue(String str) {
        return Companion.byValue(str);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object defaultConstructorMarker) {
            this();
        }

        /**
         * Exact, case-sensitive name match: "FORECAST" gives FORECAST, while "forecast" gives
         * UNKNOWN. The text "UNKNOWN" is not tested on its own but still ends at UNKNOWN through
         * the fallback. A null argument throws.
         */
        public final BookingState byValue(String str) {
            Intrinsics.checkParameterIsNotNull(str, "value");
            BookingState bookingState = BookingState.SUCCESS;
            if (Intrinsics.areEqual(str, bookingState.name())) {
                return bookingState;
            }
            BookingState bookingState2 = BookingState.BOOKABLE;
            if (Intrinsics.areEqual(str, bookingState2.name())) {
                return bookingState2;
            }
            BookingState bookingState3 = BookingState.BOOKING_CHANNEL;
            if (Intrinsics.areEqual(str, bookingState3.name())) {
                return bookingState3;
            }
            BookingState bookingState4 = BookingState.NOT_BOOKABLE;
            if (Intrinsics.areEqual(str, bookingState4.name())) {
                return bookingState4;
            }
            BookingState bookingState5 = BookingState.BOOKED_NOT_CANCELABLE;
            if (Intrinsics.areEqual(str, bookingState5.name())) {
                return bookingState5;
            }
            BookingState bookingState6 = BookingState.FORECAST;
            if (Intrinsics.areEqual(str, bookingState6.name())) {
                return bookingState6;
            }
            BookingState bookingState7 = BookingState.STATUS_CODE_LOCATION;
            if (Intrinsics.areEqual(str, bookingState7.name())) {
                return bookingState7;
            }
            BookingState bookingState8 = BookingState.ATG_RESTRICTIONS;
            return Intrinsics.areEqual(str, bookingState8.name()) ? bookingState8 : BookingState.UNKNOWN;
        }
    }
}
