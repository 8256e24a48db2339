/*
 * Checks a received push. It stores shipment P1, sets up the activity, and hands a data bundle
 * straight to the messaging service. It then waits for the stored item to gain an expected
 * delivery, whose ISO date must come back in day.month.year form with a last-modified time set.
 * Finally it reuses the same bundle as extras on a tap intent and checks that P1's details open.
 */
package de.dallera.app.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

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
import de.dallera.app.StubServerRule;
import de.dallera.app.models.TrackingItem;
import de.dallera.app.services.TrackingItemsStorageService;
import de.dallera.app.services.notifications.HermesFirebaseMessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job: a push updates its shipment; tapping the push opens that shipment's details. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void pushUpdatesTheShipmentAndItsTapOpensTheDetails() throws Exception {
        HermesApplication app = (HermesApplication) RuntimeEnvironment.getApplication();
        TrackingItemsStorageService storage = app.getTrackingItemsStorageService();
        storage.addOrUpdateTrackingItems(Collections.singletonList(Push.item("P1", 2)));
        // The activity exists before the push arrives, so the message is handled while the app is
        // running.
        Robolectric.buildActivity(HermesActivity.class).setup();
        Harness.idle();

        Bundle data = new Bundle();
        data.putString("shipmentId", "P1");
        data.putString("timestamp", "2026-12-17T10:15:00.000");
        data.putString("deliveryForecastDeliveryDate", "2026-12-24");
        data.putString("deliveryForecastFromTime", "10:00");
        // The service is created by Robolectric and onMessageReceived is called directly with a
        // RemoteMessage wrapping the bundle, without going through the messaging backend.
        Robolectric.buildService(HermesFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        // The storage update happens asynchronously, so the test waits until P1's expected
        // delivery is no longer null.
        Harness.await(() -> storage.findTrackingItemById("P1").getExpectedDeliveryItem() != null);
        TrackingItem item = storage.findTrackingItemById("P1");
        assertEquals("24.12.2026", item.getExpectedDeliveryItem().getDate());
        assertNotNull(item.getLastModified());

        // The tap intent carries the same keys as the push data, so its shipmentId leads the
        // activity to P1.
        Intent tap = new Intent(app, HermesActivity.class).putExtras(data);
        assertTrue(Push.tapOpensDetails(tap, item));
    }
}
