package de.dallera.app.notifications;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.dallera.app.HermesActivity;
import de.dallera.app.fragments.tracking.TrackingDetailFragment;
import de.dallera.app.models.TrackingItem;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the notification tests: shipments, waiting for the app's requests, the server's subscriptions. */
final class Push {
    private Push() {
    }

    static TrackingItem item(String id, int state) {
        TrackingItem item = new TrackingItem();
        item.setTrackingId(id);
        item.setNewState(state);
        return item;
    }

    static List<TrackingItem> items(int count, String prefix) {
        List<TrackingItem> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(item(prefix + i, 2));
        }
        return list;
    }

    /** Runs the main looper until the condition holds (the app's tasks answer on it), at most ten seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server's subscriptions by push token. */
    static JsonObject subscriptions() throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:8787/admin/notifications/subscriptions")).build(),
                HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    static String ids(String token) throws Exception {
        JsonObject s = subscriptions().getAsJsonObject(token);
        return s == null ? null : s.get("shipmentIds").toString();
    }

    /** Starts HermesActivity with a notification's tap intent; true once it resumes the item's details. */
    static boolean tapOpensDetails(Intent tap, TrackingItem item) throws Exception {
        ActivityController<HermesActivity> opened = Robolectric.buildActivity(HermesActivity.class, tap).create();
        List<String> shown = new ArrayList<>();
        opened.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                if (f instanceof TrackingDetailFragment && ((TrackingDetailFragment) f).displaysItem(item)) {
                    shown.add(item.getTrackingId());
                }
            }
        }, true);
        opened.start().postCreate(null).resume().postResume().visible();
        await(() -> !shown.isEmpty());
        return !shown.isEmpty();
    }

    /** The first fragment of the given type anywhere under the manager, or null. */
    static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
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
