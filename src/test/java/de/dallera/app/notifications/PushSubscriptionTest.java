/*
 * Follows one subscription through its life against the stub server. Setting up the activity
 * subscribes the token with A1 and A2, while A3 at state 5 is left out. A new token from the
 * messaging service moves the subscription to it, and removing A1 narrows it to A2. Disabling the
 * service removes every subscription and clears A2's flag. Each step waits for the server to
 * reflect the previous one.
 */
package de.dallera.app.notifications;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import de.dallera.app.Harness;
import de.dallera.app.HermesActivity;
import de.dallera.app.HermesApplication;
import de.dallera.app.StubServerRule;
import de.dallera.app.services.TrackingItemsStorageService;
import de.dallera.app.services.notifications.HermesFirebaseMessagingService;
import de.dallera.app.services.notifications.NotificationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job: the push subscription follows the token, the tracked shipments and the push switch. */
@RunWith(RobolectricTestRunner.class)
public class PushSubscriptionTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void resumeSubscribesTokenChangeMovesItRemovalAndSwitchOffDeleteIt() throws Exception {
        HermesApplication app = (HermesApplication) RuntimeEnvironment.getApplication();
        TrackingItemsStorageService storage = app.getTrackingItemsStorageService();
        NotificationService push = app.getNotificationService();
        // A3 is at state 5, the delivered state in these tests, so it must not appear in the
        // subscription.
        storage.addOrUpdateTrackingItems(Arrays.asList(Push.item("A1", 2), Push.item("A2", 3), Push.item("A3", 5)));

        Robolectric.buildActivity(HermesActivity.class).setup();
        // Both the token and the server's entry for it must exist before the ids are read.
        Harness.await(() -> push.getPushToken() != null && Push.ids(push.getPushToken()) != null);
        String token = push.getPushToken();
        assertEquals("[\"A1\",\"A2\"]", Push.ids(token));
        assertTrue(storage.findTrackingItemById("A1").getHasPushSubscription());

        // Calling onNewToken directly on a created service stands for the messaging backend
        // rotating the token.
        Robolectric.buildService(HermesFirebaseMessagingService.class).create().get().onNewToken("token-2");
        Harness.await(() -> "token-2".equals(push.getPushToken()));
        // The old token's entry is gone from the server, not merely emptied.
        assertNull(Push.ids(token));
        assertEquals("[\"A1\",\"A2\"]", Push.ids("token-2"));

        storage.removeTrackingItems(Collections.singletonList(storage.findTrackingItemById("A1")));
        Harness.await(() -> "[\"A2\"]".equals(Push.ids("token-2")));
        assertEquals("[\"A2\"]", Push.ids("token-2"));

        push.disableService();
        Harness.await(() -> !push.isEnabled());
        assertFalse(push.isEnabled());
        // The server must hold no subscriptions at all, not just none for token-2.
        assertEquals(0, Push.subscriptions().size());
        assertFalse(storage.findTrackingItemById("A2").getHasPushSubscription());
    }
}
