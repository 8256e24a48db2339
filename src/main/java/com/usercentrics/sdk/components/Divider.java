package com.usercentrics.sdk.components;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.usercentrics.sdk.Theme;
import com.usercentrics.sdk.utils.UIUtilsKt;

public final class Divider {
    private final View container;

    /**
     * Constructor
     *
     * @param context Context, the context
     * @param margin Int, the margin in dp applied above and below the view
     */
    public Divider(Context context, int margin) {
        this.container = new View(context);
        int intPixels = UIUtilsKt.getIntPixels(context, margin);
        // This is a full-width line, one unit tall.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, UIUtilsKt.getIntPixels(context, 1));
        this.container.setLayoutParams(layoutParams);
        this.container.setBackgroundColor(Theme.INSTANCE.getFontColorPalette().getTertiary());
        // The params are already attached to the view, so changing their margins here still
        // applies. A margin of 0 gives no vertical spacing.
        layoutParams.setMargins(0, intPixels, 0, intPixels);
    }

    /**
     * Get container for a View
     *
     * @return View a View to create a horizontal line
     */
    public final View getContainer() {
        return this.container;
    }
}
