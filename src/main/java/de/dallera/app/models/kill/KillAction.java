/*
 * Dialog actions a kill command can carry, read by Gson from lowercase names.
 */
package de.dallera.app.models.kill;

import com.google.gson.annotations.SerializedName;

public enum KillAction {
    @SerializedName("block")
    Block,
    @SerializedName("warning")
    Warning,
    @SerializedName("update")
    Update,
    @SerializedName("info")
    Info
}
