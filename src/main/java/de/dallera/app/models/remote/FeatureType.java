/*
 * Gson writes and reads LABEL_INTERNATIONAL as "PARCEL_LABEL_INTERNATIONAL"; the other constants
 * use their own names.
 */
package de.dallera.app.models.remote;

import com.google.gson.annotations.SerializedName;

public enum FeatureType {
    @SerializedName("PARCEL_LABEL_INTERNATIONAL") LABEL_INTERNATIONAL,
    AR_MODE,
    DELIVERY_NOTIFICATION,
    SCHEDULED_UPDATES
}
