package de.dallera.app.models.gson.edl;

import de.dallera.app.models.gson.shipments.AddressV2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds at most one booked service. Each create method replaces the previous one, so only the last
 * call is kept, and getBookedService returns null until one is called.
 */
public final class BookableServiceFactory {
    /**
     * These strings are written into recipientServiceType, one per service class, so the
     * serialized service names its own kind.
     */
    public static final String EDL_SERVICE_TYPE_DAY = "STATED_DAY_SERVICE";
    public static final String EDL_SERVICE_TYPE_DROP_OFF = "PREFERRED_DROP_OFF_SERVICE";
    public static final String EDL_SERVICE_TYPE_NEIGHBOUR = "NEIGHBOUR_DELIVERY_SERVICE";
    public static final String EDL_SERVICE_TYPE_SHOP = "PARCEL_SHOP_DELIVERY_SERVICE";
    public static final Companion Companion = new Companion(null);
    private Object bookedService;

    public final class EDLDayService {
        private final String deliveryDate;
        private final String recipientServiceType;

        public EDLDayService(String str) {
            Intrinsics.checkParameterIsNotNull(str, "deliveryDate");
            this.deliveryDate = str;
            this.recipientServiceType = BookableServiceFactory.EDL_SERVICE_TYPE_DAY;
        }
    }

    public final class EDLDropOffService {
        private final boolean confirmed;
        private final String dropOff;
        private final String recipientServiceType;

        public EDLDropOffService(String str, boolean z) {
            Intrinsics.checkParameterIsNotNull(str, "dropOff");
            this.dropOff = str;
            this.confirmed = z;
            this.recipientServiceType = BookableServiceFactory.EDL_SERVICE_TYPE_DROP_OFF;
        }
    }

    public final class EDLNeighbourService {
        private final boolean confirmed;
        private final boolean confirmedAddress;
        private final AddressV2 receiver;
        private final String recipientServiceType;

        /**
         * The first flag sets confirmedAddress and the second sets confirmed; swapping the
         * arguments swaps their meaning without any error.
         */
        public EDLNeighbourService(AddressV2 addressV2, boolean z, boolean z2) {
            Intrinsics.checkParameterIsNotNull(addressV2, "receiver");
            this.receiver = addressV2;
            this.confirmedAddress = z;
            this.confirmed = z2;
            this.recipientServiceType = BookableServiceFactory.EDL_SERVICE_TYPE_NEIGHBOUR;
        }
    }

    public final class EDLShopService {
        private final String parcelShopId;
        private final String recipientServiceType;

        public EDLShopService(String str) {
            Intrinsics.checkParameterIsNotNull(str, "parcelShopId");
            this.parcelShopId = str;
            this.recipientServiceType = BookableServiceFactory.EDL_SERVICE_TYPE_SHOP;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object defaultConstructorMarker) {
            this();
        }
    }

    public final void createDayService(String str) {
        Intrinsics.checkParameterIsNotNull(str, "deliveryDate");
        this.bookedService = new EDLDayService(str);
    }

    public final void createDropOffService(String str, boolean z) {
        Intrinsics.checkParameterIsNotNull(str, "dropOff");
        this.bookedService = new EDLDropOffService(str, z);
    }

    public final void createNeighbourService(AddressV2 addressV2, boolean z, boolean z2) {
        Intrinsics.checkParameterIsNotNull(addressV2, "address");
        this.bookedService = new EDLNeighbourService(addressV2, z, z2);
    }

    public final void createShopService(String str) {
        Intrinsics.checkParameterIsNotNull(str, "parcelShopId");
        this.bookedService = new EDLShopService(str);
    }

    /**
     * Typed as Object because the four service classes share no common type; callers receive
     * whichever was created last.
     */
    public final Object getBookedService() {
        return this.bookedService;
    }
}
