/*
 * Drives the settings screen against the stub server. It waits for notification types and a
 * subscribed token, then opens the app settings and finds the fragment by a recursive search.
 * Switching push off must show progress, delete the server entry and disable the edit button, and
 * switching it back on resubscribes the same token. The data-usage, test notification and test
 * crash buttons are checked next. Finally the notification type list is opened and one type is
 * toggled, which must reach the server's preferences and local storage.
 */
package de.dallera.app.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import de.dallera.app.Harness;
import de.dallera.app.HermesActivity;
import de.dallera.app.HermesApplication;
import de.dallera.app.R;
import de.dallera.app.Screen;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.settings.SettingsFragment;
import de.dallera.app.fragments.settings.SettingsNotificationFragment;
import de.dallera.app.services.notifications.NotificationService;
import de.dallera.app.usercentrics.UsercentricsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the settings screen switches push off and on, chooses notification types, opens the consent UI and the test actions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void pushSwitchTypeChoiceDataUsageAndTestActions() throws Exception {
        HermesApplication app = (HermesApplication) RuntimeEnvironment.getApplication();
        // The type list asserted later needs its two types, so the test waits for remote config to
        // supply a non-empty list.
        Harness.await(() -> !app.getRemoteConfigService().getNotificationTypes().isEmpty());
        app.getTrackingItemsStorageService().addOrUpdateTrackingItems(Collections.singletonList(Push.item("T1", 2)));
        HermesActivity activity = Robolectric.buildActivity(HermesActivity.class).setup().get();
        NotificationService push = app.getNotificationService();
        // A subscribed token is needed so that switching push off has a server entry to delete.
        Harness.await(() -> push.getPushToken() != null && Push.ids(push.getPushToken()) != null);
        String token = push.getPushToken();
        activity.showFragment(Screen.AppSettings, null, null);
        // The settings fragment may sit in a child fragment manager, so Push.find searches the
        // whole tree.
        Harness.await(() -> Push.find(activity.getSupportFragmentManager(), SettingsFragment.class) != null);
        View settings = Push.find(activity.getSupportFragmentManager(), SettingsFragment.class).requireView();

        settings.findViewById(R.id.pushSwitch).performClick();
        // The progress bar is visible right after the click, before the unsubscribe finishes; the
        // wait below needs both push disabled and the bar hidden.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.notificationProgressBar).getVisibility());
        Harness.await(() -> !push.isEnabled() && settings.findViewById(R.id.notificationProgressBar).getVisibility() != View.VISIBLE);
        assertFalse(Push.subscriptions().has(token));
        assertFalse(settings.findViewById(R.id.editPushButton).isEnabled());
        // The second click turns push on again, and the same token reappears on the server.
        settings.findViewById(R.id.pushSwitch).performClick();
        Harness.await(() -> Push.ids(token) != null);
        assertTrue(push.isEnabled());

        // getNextStartedActivity hands out and removes one queued intent per call, so the loop
        // empties the queue until it returns null.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the screens started before (splash) are not asked about here
        }
        settings.findViewById(R.id.editDataUsageButton).performClick();
        assertEquals(UsercentricsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The test notification must go to the "Test" channel; it is read as the first posted
        // notification.
        settings.findViewById(R.id.testNotification).performClick();
        assertEquals("Test", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).getChannelId());
        // The crash button's click must throw a RuntimeException out of performClick.
        assertThrows(RuntimeException.class, () -> settings.findViewById(R.id.testCrash).performClick());

        settings.findViewById(R.id.editPushButton).performClick();
        Harness.await(() -> Push.find(activity.getSupportFragmentManager(), SettingsNotificationFragment.class) != null);
        RecyclerView types = Push.find(activity.getSupportFragmentManager(), SettingsNotificationFragment.class)
                .requireView().findViewById(R.id.recycler);
        // Measuring and laying out in a 480 by 800 box creates the row views, so getChildAt(1)
        // returns a row.
        types.measure(0, 0);
        types.layout(0, 0, 480, 800);
        assertEquals(2, types.getAdapter().getItemCount());
        ((Switch) types.getChildAt(1).findViewById(R.id.notificationSwitch)).performClick();
        Harness.await(() -> Push.subscriptions().getAsJsonObject(token).get("notificationPreferences").toString().contains("shipment.pickup.reminder"));
        assertTrue(app.getSharedPreferences("appData", Context.MODE_PRIVATE).getBoolean("shipment.pickup.reminder", false)); // kept for the next start

    }
}
