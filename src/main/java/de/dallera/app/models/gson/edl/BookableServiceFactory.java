/*
 * Builds and holds the one delivery-option booking a caller has chosen. Each create method checks
 * its arguments for null, constructs one of four inner service classes and stores it in
 * bookedService, replacing whatever was stored before. getBookedService then hands out the latest
 * one as a plain Object. Each service class sets its recipientServiceType to one of the four
 * public type constants, so the type string matches the class that was built.
 */
package de.dallera.app.models.gson.edl;

import de.dallera.app.models.gson.shipments.AddressV2;

import kotlin.jvm.internal.Intrinsics;

public final class BookableServiceFactory {
    public static final String EDL_SERVICE_TYPE_DAY = "STATED_DAY_SERVICE";
    public static final String EDL_SERVICE_TYPE_DROP_OFF = "PREFERRED_DROP_OFF_SERVICE";
    public static final String EDL_SERVICE_TYPE_NEIGHBOUR = "NEIGHBOUR_DELIVERY_SERVICE";
    public static final String EDL_SERVICE_TYPE_SHOP = "PARCEL_SHOP_DELIVERY_SERVICE";
    public static final Companion Companion = new Companion(null);
    /**
     * Null until a create method runs; after that it holds the most recent service, because each
     * call overwrites it.
     */
    private Object bookedService;

    /**
     * Declared without static, so each instance is tied to the factory that created it; the other
     * three service classes are declared the same way.
     */
    public final class EDLDayService {
        private final String deliveryDate;
        private final String recipientServiceType;

        public EDLDayService(String deliveryDate) {
            Intrinsics.checkParameterIsNotNull(deliveryDate, "deliveryDate");
            this.deliveryDate = deliveryDate;
            this.recipientServiceType = BookableServiceFactory.EDL_SERVICE_TYPE_DAY;
        }
    }

    public final class EDLDropOffService {
        private final boolean confirmed;
        private final String dropOff;
        private final String recipientServiceType;

        public EDLDropOffService(String dropOff, boolean confirmed) {
            Intrinsics.checkParameterIsNotNull(dropOff, "dropOff");
            this.dropOff = dropOff;
            this.confirmed = confirmed;
            this.recipientServiceType = BookableServiceFactory.EDL_SERVICE_TYPE_DROP_OFF;
        }
    }

    public final class EDLNeighbourService {
        private final boolean confirmed;
        private final boolean confirmedAddress;
        private final AddressV2 receiver;
        private final String recipientServiceType;

        public EDLNeighbourService(AddressV2 receiver, boolean confirmedAddress, boolean confirmed) {
            Intrinsics.checkParameterIsNotNull(receiver, "receiver");
            this.receiver = receiver;
            this.confirmedAddress = confirmedAddress;
            this.confirmed = confirmed;
            this.recipientServiceType = BookableServiceFactory.EDL_SERVICE_TYPE_NEIGHBOUR;
        }
    }

    public final class EDLShopService {
        private final String parcelShopId;
        private final String recipientServiceType;

        public EDLShopService(String parcelShopId) {
            Intrinsics.checkParameterIsNotNull(parcelShopId, "parcelShopId");
            this.parcelShopId = parcelShopId;
            this.recipientServiceType = BookableServiceFactory.EDL_SERVICE_TYPE_SHOP;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The argument is never read; this only forwards to the private constructor so the static
         * Companion field can be built.
         */
        public Companion(Object defaultConstructorMarker) {
            this();
        }
    }

    /**
     * deliveryDate is checked here and again in the EDLDayService constructor. A null throws
     * before bookedService is assigned, so the previous booking stays in place.
     */
    public final void createDayService(String deliveryDate) {
        Intrinsics.checkParameterIsNotNull(deliveryDate, "deliveryDate");
        this.bookedService = new EDLDayService(deliveryDate);
    }

    public final void createDropOffService(String dropOff, boolean confirmed) {
        Intrinsics.checkParameterIsNotNull(dropOff, "dropOff");
        this.bookedService = new EDLDropOffService(dropOff, confirmed);
    }

    /**
     * Passes both confirmation flags through unchanged. A null address throws and leaves the old
     * booking untouched.
     */
    public final void createNeighbourService(AddressV2 address, boolean confirmedAddress, boolean confirmed) {
        Intrinsics.checkParameterIsNotNull(address, "address");
        this.bookedService = new EDLNeighbourService(address, confirmedAddress, confirmed);
    }

    public final void createShopService(String parcelShopId) {
        Intrinsics.checkParameterIsNotNull(parcelShopId, "parcelShopId");
        this.bookedService = new EDLShopService(parcelShopId);
    }

    /**
     * Returns Object, so callers must check or cast to the concrete service class. Null means no
     * create method has run yet.
     */
    public final Object getBookedService() {
        return this.bookedService;
    }
}
