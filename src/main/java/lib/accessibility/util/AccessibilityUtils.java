package lib.accessibility.util;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

/**
 * Helpers for screen readers.
 */
public final class AccessibilityUtils {
    private AccessibilityUtils() {
    }

    /**
     * Moves the accessibility focus to the view, so a running screen reader reads it next. Does
     * nothing while accessibility is off.
     */
    public static void focusView(View view) {
        if (view == null) {
            return;
        }
        AccessibilityManager manager =
                (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isEnabled()) {
            view.setFocusable(true);
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }
}
