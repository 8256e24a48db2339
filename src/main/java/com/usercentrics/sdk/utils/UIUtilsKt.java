/*
 * Provides Android view helpers: dp-to-pixel conversion from the display density, five-layer
 * drawables that show a one-dp border line in the theme's tertiary font colour, and a process-wide
 * view id counter. Both border builders go through getInsets, which fixes how each layer is inset,
 * and they differ only in which layer carries the border colour. The id counter is shared static
 * state, advanced with compare-and-set so threads do not receive the same id.
 */
package com.usercentrics.sdk.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.usercentrics.sdk.Theme;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.Intrinsics;

public final class UIUtilsKt {
    /**
     * Holds the next id to hand out; it starts at 1 and stays between 1 and 16777215.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Adds 0.5 so that truncating in getIntPixels rounds to the nearest pixel, for example dp 3 at
     * density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
     */
    public static final float getFloatPixels(Context context, int dp) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Resources resources = context.getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
        return (((float) dp) * resources.getDisplayMetrics().density) + 0.5f;
    }

    public static final int getIntPixels(Context context, int dp) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return (int) getFloatPixels(context, dp);
    }

    /**
     * Expects at least five layers, since indices 0 to 4 get insets given as left, top, right,
     * bottom; later layers draw over earlier ones.
     */
    public static final LayerDrawable getInsets(Drawable[] layers, int inset) {
        Intrinsics.checkParameterIsNotNull(layers, "layers");
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(0, 0, 0, inset, 0);
        layerDrawable.setLayerInset(1, inset, 0, 0, inset);
        layerDrawable.setLayerInset(2, inset, inset, 0, 0);
        layerDrawable.setLayerInset(3, inset, inset, inset, 0);
        layerDrawable.setLayerInset(4, inset, inset, inset, inset);
        return layerDrawable;
    }

    /**
     * Layer 4 is inset on every side and layer 3 on every side except the bottom, so a bottom
     * strip one dp high shows the tertiary colour.
     */
    public static final LayerDrawable drawBottomBorder(Context context, int color) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        int intPixels = getIntPixels(context, 1);
        Theme theme = Theme.INSTANCE;
        return getInsets(new Drawable[]{new ColorDrawable(theme.getColorPalette().getBackground()), new ColorDrawable(theme.getColorPalette().getBackground()), new ColorDrawable(theme.getColorPalette().getBackground()), new ColorDrawable(theme.getFontColorPalette().getTertiary()), new ColorDrawable(color)}, intPixels);
    }

    /**
     * Here the tertiary layer is at index 1 and not inset at the top, so the one-dp strip left
     * above layer 4 shows it as a top line.
     */
    public static final LayerDrawable drawTopBorder(Context context, int color) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        int intPixels = getIntPixels(context, 1);
        Theme theme = Theme.INSTANCE;
        return getInsets(new Drawable[]{new ColorDrawable(theme.getColorPalette().getBackground()), new ColorDrawable(theme.getFontColorPalette().getTertiary()), new ColorDrawable(theme.getColorPalette().getBackground()), new ColorDrawable(theme.getColorPalette().getBackground()), new ColorDrawable(color)}, intPixels);
    }

    /**
     * Returns the value read before advancing. If compareAndSet fails because another thread moved
     * the counter, the loop reads again; reading 16777215 returns it and stores 1.
     */
    public static final int generateViewId() {
        int currentInt;
        int nextId;
        boolean updated;
        do {
            currentInt = sNextGeneratedId.get();
            nextId = currentInt + 1;
            // keep generated ids within 24 bits
            if (nextId > 16777215) {
                nextId = 1;
            }
            updated = sNextGeneratedId.compareAndSet(currentInt, nextId);
        } while (!updated);
        return currentInt;
    }
}
