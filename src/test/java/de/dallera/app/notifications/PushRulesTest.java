/*
 * Two rule tests. The first stores 401 undelivered items plus one delivered item and registers a
 * token. It checks that the first subscribe call sends exactly 400 ids without the delivered one,
 * then moves the main looper on by a second so the periodic check subscribes the remaining item.
 * The second test checks how RemoteConfiguration picks the next update time from lists of hours
 * counted from local midnight.
 */
package de.dallera.app.notifications;

import android.os.Looper;

import com.google.gson.JsonArray;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import de.dallera.app.Harness;
import de.dallera.app.HermesApplication;
import de.dallera.app.StubServerRule;
import de.dallera.app.models.TrackingItem;
import de.dallera.app.models.remote.RemoteConfiguration;
import de.dallera.app.models.remote.ScheduledUpdates;
import de.dallera.app.services.notifications.NotificationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the subscription and the background schedule. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void oneSubscribeCallCarriesAtMost400UndeliveredShipmentsThePeriodicCheckTheRest() throws Exception {
        HermesApplication app = (HermesApplication) RuntimeEnvironment.getApplication();
        // 401 items is one past the cap of 400, so exactly one item, L400, is left for the
        // periodic check.
        List<TrackingItem> items = Push.items(401, "L");
        items.add(Push.item("DELIVERED", 5));
        app.getTrackingItemsStorageService().addOrUpdateTrackingItems(items);
        NotificationService push = app.getNotificationService();
        push.registerPushToken("rules-token");
        Harness.await(() -> Push.ids("rules-token") != null);

        JsonArray ids = Push.subscriptions().getAsJsonObject("rules-token").getAsJsonArray("shipmentIds");
        assertEquals(400, ids.size());
        assertFalse(ids.toString().contains("DELIVERED"));

        // the periodic check (first after a second) subscribes the one left out
        Harness.await(() -> app.getTrackingItemsStorageService().findTrackingItemById("L400").getHasPushSubscription());
        // The main looper's clock is moved on by hand, by the one second after which the first
        // periodic check runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 401 means the first 400 ids plus L400.
        Harness.await(() -> Push.subscriptions().getAsJsonObject("rules-token").getAsJsonArray("shipmentIds").size() == 401);
        assertEquals(401, Push.subscriptions().getAsJsonObject("rules-token").getAsJsonArray("shipmentIds").size());
    }

    @Test
    public void nextUpdateIsTheFirstConfiguredTimeStillAheadElseTomorrowsFirst() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Milliseconds in one hour.
        long hour = 3_600_000L;
        RemoteConfiguration config = new RemoteConfiguration();

        // Hour 0.0 today is already behind now, so the next update is tomorrow's first: midnight +
        // 24 h.
        config.setScheduledUpdates(new ScheduledUpdates(new double[]{0.0}));
        assertEquals(midnight.getTimeInMillis() + 24 * hour, config.getNextUpdateTime().getTime());
        // With 0.0 and 47.0, midnight + 47 h is still ahead, so it wins over tomorrow's 0.0 at
        // midnight + 24 h. Hours above 24 are thus counted from today's midnight.
        config.setScheduledUpdates(new ScheduledUpdates(new double[]{0.0, 47.0}));
        assertEquals(midnight.getTimeInMillis() + 47 * hour, config.getNextUpdateTime().getTime());
    }
}
