/*
 * Static helpers shared by the notification tests. They build tracking items from an id and a
 * state, and read the stub server's admin subscription list keyed by push token. They also launch
 * the main activity with a notification's tap intent and watch for the matching detail fragment to
 * resume, and search fragments recursively. There is no shared state: each call reads the server
 * or the fragment tree afresh.
 */
package de.dallera.app.notifications;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.dallera.app.Harness;
import de.dallera.app.HermesActivity;
import de.dallera.app.fragments.tracking.TrackingDetailFragment;
import de.dallera.app.models.TrackingItem;

/** Shared steps of the notification tests: shipments, the server's subscriptions, a notification's tap. */
final class Push {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private Push() {
    }

    /**
     * Only the tracking id and the state are set; every other field keeps what the TrackingItem
     * constructor gives it.
     */
    static TrackingItem item(String id, int state) {
        TrackingItem item = new TrackingItem();
        item.setTrackingId(id);
        item.setNewState(state);
        return item;
    }

    /**
     * Ids are the prefix plus the index, all at state 2: count 3 with "L" gives L0, L1 and L2.
     */
    static List<TrackingItem> items(int count, String prefix) {
        List<TrackingItem> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(item(prefix + i, 2));
        }
        return list;
    }

    /** The server's subscriptions by push token. */
    static JsonObject subscriptions() throws Exception {
        return JsonParser.parseString(Harness.get("/admin/notifications/subscriptions")).getAsJsonObject();
    }

    /**
     * Returns the token's shipmentIds array as compact JSON text such as ["A1","A2"], or null when
     * the server holds no entry for the token. Callers poll for a non-null result to detect that a
     * subscription has arrived, and for null to detect its removal.
     */
    static String ids(String token) throws Exception {
        JsonObject s = subscriptions().getAsJsonObject(token);
        return s == null ? null : s.get("shipmentIds").toString();
    }

    /** Starts HermesActivity with a notification's tap intent; true once it resumes the item's details. */
    static boolean tapOpensDetails(Intent tap, TrackingItem item) throws Exception {
        // Only create() runs here, so the lifecycle callback is registered before any fragment can
        // resume.
        ActivityController<HermesActivity> opened = Robolectric.buildActivity(HermesActivity.class, tap).create();
        List<String> shown = new ArrayList<>();
        // Passing true also reports fragments nested in child fragment managers, where the detail
        // fragment may sit.
        opened.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                // A resume is recorded only for a TrackingDetailFragment that reports displaying
                // this very item; other resumed fragments are ignored.
                if (f instanceof TrackingDetailFragment && ((TrackingDetailFragment) f).displaysItem(item)) {
                    shown.add(item.getTrackingId());
                }
            }
        }, true);
        opened.start().postCreate(null).resume().postResume().visible();
        return Harness.await(() -> !shown.isEmpty());
    }

    /** The first fragment of the given type anywhere under the manager, or null. */
    static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        // The search is depth first: a fragment's own descendants are searched before its later
        // siblings. Child managers are read only for added fragments.
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
