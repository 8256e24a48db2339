package de.dallera.app.util;

/**
 * Defines Android Intent Extras keys for the application.
 */

public enum Extra {
    /**
     * The parcel label ID.
     */
    parcelLabelId;
}
