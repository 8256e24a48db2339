/*
 * Checks the scheduled background update. Once remote config allows background updates and the
 * activity is set up, the next alarm must fall near one of the server's update times. A delivered
 * sent shipment is then stored and the activity is paused and stopped. The alarm's broadcast is
 * replayed by hand. The result must be a notification on the "Default" channel, a new alarm, and a
 * tap intent that opens that shipment's details.
 */
package de.dallera.app.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import de.dallera.app.Harness;
import de.dallera.app.HermesActivity;
import de.dallera.app.HermesApplication;
import de.dallera.app.StubServerRule;
import de.dallera.app.models.ShipmentDirection;
import de.dallera.app.models.TrackingItem;
import de.dallera.app.services.RemoteConfigService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: the background update runs at a configured time and posts a local notification for a delivered sent shipment,
 * whose tap opens that shipment's details.
 * NATIVE graphics gives this class a sandbox of its own: the app's foreground check counts resumes and pauses in
 * process-wide statics, which activities other test classes leave resumed would keep raised.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void alarmAtAConfiguredTimeNotifiesDeliveredSentShipmentsWhoseTapOpensTheDetails() throws Exception {
        HermesApplication app = (HermesApplication) RuntimeEnvironment.getApplication();
        RemoteConfigService config = app.getRemoteConfigService();
        // The config is awaited before the activity is built, because the alarm time checked next
        // is expected to come from the server's configured times.
        Harness.await(config::canContinueBackgroundUpdates);
        ActivityController<HermesActivity> activity = Robolectric.buildActivity(HermesActivity.class).setup();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Turns the trigger time into a fractional hour: 14:55 gives 14 + 55/60 ≈ 14.917.
        double hour = at.get(Calendar.HOUR_OF_DAY) + at.get(Calendar.MINUTE) / 60.0;
        double nearest = Math.round(hour / 3.0) * 3.0; // the server's times: 9, 12, 15, 18 and 21 o'clock
        // The alarm must lie within 15 minutes of a multiple of 3 between 9 and 21. 14.917 rounds
        // to 15 and is 0.083 off, so it passes. 10.5 gives Math.round(3.5) = 4, so the nearest
        // time is 12, which is 1.5 off and fails. The 1e-9 keeps an alarm exactly 15 minutes off
        // from failing on floating error.
        assertTrue(hour + " o'clock", nearest >= 9 && nearest <= 21 && Math.abs(hour - nearest) <= 0.25 + 1e-9);

        // The item is created at state 2 and moved to 5 only after it is stored, so the update
        // sees a stored shipment that became delivered.
        TrackingItem sent = Push.item("S1", 2);
        sent.setShipmentDirection(ShipmentDirection.FROM_ME);
        sent.setName("Paket an Schmidt");
        sent.setLastModified(new Date());
        app.getTrackingItemsStorageService().addOrUpdateTrackingItems(Collections.singletonList(sent));
        // The state change goes to the instance that storage returns for "S1", not to the local
        // object passed in.
        app.getTrackingItemsStorageService().findTrackingItemById("S1").setNewState(5);
        // Pausing and stopping the only activity lowers the resume count that the app's foreground
        // check reads before the alarm fires.
        activity.pause().stop();

        // Sending the alarm PendingIntent's saved intent as a broadcast does what the alarm would
        // do when it goes off.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The update finishes asynchronously, so the test waits for any notification before
        // reading the first one.
        Harness.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Default", shown.getChannelId());
        assertNotNull(notifications.getNotificationChannel("Default"));
        // A fresh alarm must already be scheduled after this run, so the updates keep going.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(Push.tapOpensDetails(shadowOf(shown.contentIntent).getSavedIntent(), sent));
    }
}
