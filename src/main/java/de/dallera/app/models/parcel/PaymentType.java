/*
 * Lists two payment types and maps an integer to one of them. ordinalToType returns the second
 * constant only for 1; 0 and every other value, including negatives, return Cash.
 */
package de.dallera.app.models.parcel;


public enum PaymentType {
    Cash,
    PayPal;
    
    public static final Companion Companion;

    // Companion members that Kotlin code calls as statics of this class.
    public static PaymentType ordinalToType(int type) {
        return Companion.ordinalToType(type);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object marker) {
            this();
        }

        public final PaymentType ordinalToType(int type) {
            return type != 0 ? type != 1 ? PaymentType.Cash : PaymentType.PayPal : PaymentType.Cash;
        }
    }

    static {
        Companion = new Companion(null);
    }
}
