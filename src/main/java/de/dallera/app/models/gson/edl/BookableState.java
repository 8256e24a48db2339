/*
 * Lists the booking states a delivery option can be in and turns their names back into constants.
 * byValue compares the input against each constant name in declaration order and falls back to
 * NOT_BOOKABLE. isBookable and isBooked each test for a single constant.
 */
package de.dallera.app.models.gson.edl;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public enum BookableState implements Serializable {
    NOT_BOOKABLE,
    BOOKED_NOT_CANCELABLE,
    BOOKED_AND_CANCELABLE,
    CANCELLED,
    BOOKABLE;
    
    public static final Companion Companion = new Companion(null);

    // Companion members that Kotlin code calls as statics of this class.
    public static BookableState byValue(String str) {
        return Companion.byValue(str);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object defaultConstructorMarker) {
            this();
        }

        /**
         * Matching is exact and case-sensitive: "BOOKABLE" gives BOOKABLE, but "bookable" or any
         * unlisted text gives NOT_BOOKABLE. A null argument throws instead of falling back.
         */
        public final BookableState byValue(String str) {
            Intrinsics.checkParameterIsNotNull(str, "value");
            BookableState bookableState = BookableState.NOT_BOOKABLE;
            if (Intrinsics.areEqual(str, bookableState.name())) {
                return bookableState;
            }
            BookableState bookableState2 = BookableState.BOOKED_NOT_CANCELABLE;
            if (Intrinsics.areEqual(str, bookableState2.name())) {
                return bookableState2;
            }
            BookableState bookableState3 = BookableState.BOOKED_AND_CANCELABLE;
            if (Intrinsics.areEqual(str, bookableState3.name())) {
                return bookableState3;
            }
            BookableState bookableState4 = BookableState.CANCELLED;
            if (Intrinsics.areEqual(str, bookableState4.name())) {
                return bookableState4;
            }
            BookableState bookableState5 = BookableState.BOOKABLE;
            return Intrinsics.areEqual(str, bookableState5.name()) ? bookableState5 : bookableState;
        }
    }

    /**
     * CANCELLED and both booked states return false.
     */
    public final boolean isBookable() {
        return this == BOOKABLE;
    }

    /**
     * Only BOOKED_NOT_CANCELABLE counts; BOOKED_AND_CANCELABLE returns false here.
     */
    public final boolean isBooked() {
        return this == BOOKED_NOT_CANCELABLE;
    }
}
