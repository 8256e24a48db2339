/*
 * Lists rating categories with an integer lookup reached through Companion, since no static
 * forwarder exists here. 0, 1 and 2 map to LEGACY, PARCEL_LABEL and TRACKING; every other value
 * maps to DEFAULT.
 */
package de.dallera.app.models.remote;


public enum RatingType {
    LEGACY,
    PARCEL_LABEL,
    TRACKING,
    DEFAULT;
    
    public static final Companion Companion;

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object marker) {
            this();
        }

        public final RatingType ordinalToType(int type) {
            return type != 0 ? type != 1 ? type != 2 ? RatingType.DEFAULT : RatingType.TRACKING : RatingType.PARCEL_LABEL : RatingType.LEGACY;
        }
    }

    static {
        Companion = new Companion(null);
    }
}
