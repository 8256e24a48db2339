/*
 * Keeps the content behind the drawer undarkened: each constructor sets a transparent scrim color,
 * and after every scroll step computeScroll forces DrawerLayout's scrim opacity back to zero.
 * onMeasure hands DrawerLayout exact measure specs, whatever mode the parent uses.
 */
package de.dallera.app.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.reflect.Field;

/**
 * Subclass of {@link DrawerLayout} with fix for constant full-length size as well as custom drawer
 * scrim.
 */
public final class CustomDrawerLayout extends DrawerLayout {

    private static final String TAG = CustomDrawerLayout.class.getSimpleName();

    public CustomDrawerLayout(Context context) {
        super(context);

        this.setScrimColor(Color.TRANSPARENT);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setScrimColor(Color.TRANSPARENT);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.setScrimColor(Color.TRANSPARENT);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        try {
            // Change the private opacity value from the DrawerLayout via reflection.
            Field f = DrawerLayout.class.getDeclaredField("mScrimOpacity");
            // The field cannot be set without this. If it cannot be found or set, the exception is
            // logged and the library's own opacity stays in effect.
            f.setAccessible(true);
            f.setFloat(this, 0.0f);
        } catch (Exception e) {
            Log.w(TAG, "Cannot override private field mScrimOpacity", e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are kept and the mode becomes EXACTLY: an AT_MOST width of 1080 is passed
        // on as EXACTLY 1080.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    public final static class Companion {

        private Companion() {
        }

    }

    public static final Companion Companion = new Companion();

}
