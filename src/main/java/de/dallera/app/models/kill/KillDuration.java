/*
 * How often a dialog may reappear, read by Gson from the lowercase names shown.
 */
package de.dallera.app.models.kill;

import com.google.gson.annotations.SerializedName;

public enum KillDuration {
    @SerializedName("once")
    Once,
    @SerializedName("daily")
    Daily,
    @SerializedName("weekly")
    Weekly,
    @SerializedName("always")
    Always
}
