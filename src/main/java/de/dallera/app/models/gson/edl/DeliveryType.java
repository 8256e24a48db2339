/*
 * Names the kinds of delivery preference and converts text back into them. byValue can return only
 * four of the eight constants by name; everything else becomes unknown.
 */
package de.dallera.app.models.gson.edl;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public enum DeliveryType implements Serializable {
    preferredNeighbour,
    preferredParcelShop,
    preferredStoragePlace,
    preferredDeliveryDate,
    deliveryNote,
    deliveryStopByRecipient,
    preferredAddress,
    /**
     * Fallback value that byValue returns for any name it does not test.
     */
    unknown;
    
    public static final Companion Companion = new Companion(null);

    // Companion members that Kotlin code calls as statics of this class.
    public static DeliveryType byValue(String str) {
        return Companion.byValue(str);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object defaultConstructorMarker) {
            this();
        }

        /**
         * Case-sensitive name match: "preferredParcelShop" gives preferredParcelShop.
         * "deliveryNote", "preferredAddress" and "deliveryStopByRecipient" are not tested, so they
         * return unknown. A null argument throws.
         */
        public final DeliveryType byValue(String str) {
            Intrinsics.checkParameterIsNotNull(str, "value");
            DeliveryType deliveryType = DeliveryType.preferredNeighbour;
            if (Intrinsics.areEqual(str, deliveryType.name())) {
                return deliveryType;
            }
            DeliveryType deliveryType2 = DeliveryType.preferredParcelShop;
            if (Intrinsics.areEqual(str, deliveryType2.name())) {
                return deliveryType2;
            }
            DeliveryType deliveryType3 = DeliveryType.preferredStoragePlace;
            if (Intrinsics.areEqual(str, deliveryType3.name())) {
                return deliveryType3;
            }
            DeliveryType deliveryType4 = DeliveryType.preferredDeliveryDate;
            return Intrinsics.areEqual(str, deliveryType4.name()) ? deliveryType4 : DeliveryType.unknown;
        }
    }
}
