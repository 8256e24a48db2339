package de.dallera.app.models.gson.edl;

import de.dallera.app.R;

import java.io.Serializable;

/**
 * Pairs each booked delivery option with a drawable resource for its badge and a type string. Both
 * are fixed per constant and read through getIcon and getType.
 */
public enum BookedInfo implements Serializable {
    DAY(R.drawable.vector_edl_badge_day, "WunschTag"),
    SHOP(R.drawable.vector_edl_badge_shop, "WunschPaketShop"),
    PLACE(R.drawable.vector_edl_badge_place, "WunschAblageort"),
    NEIGHBOUR(R.drawable.vector_edl_badge_neighbour, "WunschNachbar"),
    /**
     * Fallback entry; it reuses a tracking-state drawable rather than a badge of its own.
     */
    UNKNOWN(R.drawable.vector_tracking_state_0, "WunschFehler");
    
    private final int icon;
    private final String type;

    private BookedInfo(int i, String str) {
        this.icon = i;
        this.type = str;
    }

    public final int getIcon() {
        return this.icon;
    }

    public final String getType() {
        return this.type;
    }
}
