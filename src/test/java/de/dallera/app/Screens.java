package de.dallera.app;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** Opens a screen as a user does: HermesActivity starts, then its drawer row with the screen's tag is tapped. */
public final class Screens {
    private Screens() {
    }

    public static HermesActivity open(String menuTag) {
        HermesActivity activity = Robolectric.buildActivity(HermesActivity.class).setup().get();
        Harness.settle();
        shadowOf(activity).getNextStartedActivity(); // the splash screen of the first start
        activity.getWindow().getDecorView().findViewWithTag(menuTag).performClick();
        Harness.settle();
        return activity;
    }

    public static Fragment content(HermesActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    public static ShadowWebView web(HermesActivity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id));
    }

    /** The HTML the web view was last given as data. */
    public static String page(HermesActivity activity, int id) {
        return web(activity, id).getLastLoadDataWithBaseURL().data;
    }
}
