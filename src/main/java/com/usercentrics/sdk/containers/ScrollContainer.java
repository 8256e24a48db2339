/*
 * Builds a NestedScrollView that fills its parent, with the given background color, a horizontal
 * padding of 16 run through getIntPixels, no vertical padding, and visibility set from the flag.
 * getContainer hands out that one view.
 */
package com.usercentrics.sdk.containers;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.usercentrics.sdk.utils.UIUtilsKt;

import kotlin.jvm.internal.Intrinsics;

public final class ScrollContainer {
    private final NestedScrollView container;

    public ScrollContainer(Context context, int backgroundColor, boolean visible) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        NestedScrollView nestedScrollView = new NestedScrollView(context);
        int intPixels = UIUtilsKt.getIntPixels(context, 16);
        // -1 is MATCH_PARENT, so the view fills its parent in both directions.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
        // fill vertically
        layoutParams.gravity = 112;
        nestedScrollView.setLayoutParams(layoutParams);
        nestedScrollView.setBackgroundColor(backgroundColor);
        nestedScrollView.setPadding(intPixels, 0, intPixels, 0);
        // 0 is View.VISIBLE and 8 is View.GONE, so a hidden container takes no layout space.
        nestedScrollView.setVisibility(visible ? 0 : 8);
        this.container = nestedScrollView;
    }

    public final NestedScrollView getContainer() {
        return this.container;
    }
}
