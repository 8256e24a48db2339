/*
 * Builds ordered string maps of tracking parameters for a parcel label: a fuller set when a label
 * is created and a single payment entry when it is ready. LinkedHashMap keeps the entries in
 * insertion order. Some keys are fixed literals, and others come from f.a with a parameter group
 * and an index.
 */
package de.dallera.app.util;

import de.dallera.app.models.Address;
import de.dallera.app.models.parcel.DeliveryType;
import de.dallera.app.models.parcel.ParcelClass;
import de.dallera.app.models.parcel.ParcelLabel;
import de.dallera.app.models.parcel.PaymentType;

import java.util.LinkedHashMap;

import kotlin.text.StringsKt;

import u.a.a.d;
import u.a.a.e;
import u.a.a.f;

public final class CaldalinUtil {
    public static final Companion Companion = new Companion();

    // Companion members that Kotlin code calls as statics of this class.
    public static LinkedHashMap<String, String> parcelLabelCreated(ParcelLabel label) {
        return Companion.parcelLabelCreated(label);
    }

    public static LinkedHashMap<String, String> parcelLabelReady(ParcelLabel label) {
        return Companion.parcelLabelReady(label);
    }

    public static final class Companion {
        /*
         * Constructors
         */

        private Companion() {
            super();
        }

        /*
         * Public Methods
         */

        public final LinkedHashMap<String, String> parcelLabelCreated(ParcelLabel label) {
            LinkedHashMap<String, String> properties = new LinkedHashMap<>();
            // These two fixed entries come first in every created-label map, before any label
            // data.
            properties.put("qn", "1");
            properties.put("st", "conf");

            // String.valueOf turns the value into text, so a null reference is stored as the text
            // "null" rather than left out.
            properties.put(f.a(e.ECOMMERCE_PARAM, 4), String.valueOf(label.getTargetCountry()));

            ParcelClass parcelClass = label.getParcelClass();
            // Without a parcel class the four class entries are missing from the map entirely.
            // With one, "co" and "ov" both carry the same price.
            if (parcelClass != null) {
                properties.put(f.a(e.ECOMMERCE_PARAM, 2), String.valueOf(parcelClass.getId()));
                properties.put("ba", String.valueOf(parcelClass.getName()));
                properties.put("co", String.valueOf(parcelClass.getPrice()));
                properties.put("ov", String.valueOf(parcelClass.getPrice()));
            }

            String parcelNotify = f.a(e.ECOMMERCE_PARAM, 5);
            Address receiverAddress = label.getReceiverAddress();
            String email = receiverAddress != null ? receiverAddress.getEmail() : null;
            // "ja" only when the receiver has an email that is not blank. A missing
            // address or email gives "nein".
            properties.put(parcelNotify, email != null && !StringsKt.isBlank(email) ? "ja" : "nein");
            // This entry has the same text for every label.
            properties.put(f.a(e.ECOMMERCE_PARAM, 6), "Abgabe im PaketShop");
            // Only SHOP_TO_RECEIVER gives the door delivery text. Every other delivery type,
            // including null, gives the shop text.
            properties.put(f.a(e.ECOMMERCE_PARAM, 7), label.getDeliveryType() == DeliveryType.SHOP_TO_RECEIVER ? "Zustellung an der Haust\u00fcr" : "Zustellung im PaketShop");
            // Here the payment text follows isPaid: true gives "paypal" and false gives "cash".
            properties.put(f.a(e.ECOMMERCE_PARAM, 8), label.isPaid() ? "paypal" : "cash");

            return properties;
        }

        public final LinkedHashMap<String, String> parcelLabelReady(ParcelLabel label) {
            LinkedHashMap<String, String> properties = new LinkedHashMap<>();
            // A null label gives an empty map instead of throwing.
            if (label != null) {
                String paymentKey = f.a(e.PAGE_PARAM, 1);
                // Unlike parcelLabelCreated, this reads the payment type: only PaymentType.PayPal
                // gives "paypal", and any other value gives "cash".
                properties.put(paymentKey, label.getPaymentType() == PaymentType.PayPal ? "paypal" : "cash");
            }

            return properties;
        }

        /*
         * Tracking parameter keys
         */

        private String getPARCEL_USED_PAYMENT_TYPE(d tracker) {
            return f.a(e.PAGE_PARAM, 1);
        }

        public final String getAPP_VERSION(d tracker) {
            return f.a(e.SESSION_PARAM, 1);
        }

        private String getPARCEL_NOTIFY(d tracker) {
            return f.a(e.ECOMMERCE_PARAM, 5);
        }

        private String getPARCEL_DELIVERY_START(d tracker) {
            return f.a(e.ECOMMERCE_PARAM, 6);
        }

        private String getPARCEL_DELIVERY_END(d tracker) {
            return f.a(e.ECOMMERCE_PARAM, 7);
        }

        private String getPARCEL_PAYMENT_TYPE(d tracker) {
            return f.a(e.ECOMMERCE_PARAM, 8);
        }

        private String getPARCEL_CLASS_ID(d tracker) {
            return f.a(e.ECOMMERCE_PARAM, 2);
        }

        private String getPARCEL_COUNTRY(d tracker) {
            return f.a(e.ECOMMERCE_PARAM, 4);
        }
    }
}
