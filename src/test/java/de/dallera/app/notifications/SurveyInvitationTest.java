/*
 * Checks the survey invitation path. surveyReady posts a survey config with one range to the stub
 * server, loads it, grants location permissions, places the device near the range and stores a
 * delivered shipment. invite triggers the receiver's check and returns the posted invitation or
 * null. The test opens the activity with the invitation's tap intent and finds the survey launch
 * among the started activities. It then feeds a completed result back and waits for the
 * participation date to be stored. The other survey test reuses both helpers.
 */
package de.dallera.app.notifications;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.Date;

import de.dallera.app.Harness;
import de.dallera.app.HermesActivity;
import de.dallera.app.HermesApplication;
import de.dallera.app.StubServerRule;
import de.dallera.app.models.TrackingItem;
import de.dallera.app.services.RemoteConfigService;
import de.dallera.app.survey.SatisfactionSurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: a delivered shipment near a survey range brings the invitation; participating runs the survey and stores it. */
@RunWith(RobolectricTestRunner.class)
public class SurveyInvitationTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    /**
     * Enables scheduled updates and delivery notifications with update times 9 and 21, and one
     * active survey range of radius 5 around latitude 53.55, longitude 10.0. One degree of
     * latitude is about 111 km, so 53.56 is about 1.1 km from the center and 53.60 is about 5.6
     * km.
     */
    static final String SURVEY_CONFIG = "{\"features\":[{\"feature\":\"SCHEDULED_UPDATES\",\"enabled\":true},"
            + "{\"feature\":\"DELIVERY_NOTIFICATION\",\"enabled\":true}],\"scheduledUpdates\":{\"times\":[9.0,21.0]},"
            + "\"survey\":{\"active\":true,\"ranges\":[{\"latitude\":53.55,\"longitude\":10.0,\"radius\":5}]}}";

    /** The survey configuration on the server, the app's loaded copy, location permission and a device 1 km from the range. */
    static HermesApplication surveyReady(double latitude) throws Exception {
        // The config is posted before the load below, so the load fetches this version.
        Harness.post("/admin/remote-config", SURVEY_CONFIG);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the framework's "today" is the app's
        HermesApplication app = (HermesApplication) RuntimeEnvironment.getApplication();
        RemoteConfigService config = app.getRemoteConfigService();
        config.loadConfigsInBackground(null, null);
        // Loading runs in the background, so invitations are awaited before the device state is
        // set up.
        Harness.await(config::canCreateSurveyInvitations);
        // Both location permissions are granted before the last known location is set.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(10.0);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The shipment is at state 5 and modified now, so it counts as a recent delivery.
        TrackingItem delivered = Push.item("D1", 5);
        delivered.setLastModified(new Date());
        app.getTrackingItemsStorageService().addOrUpdateTrackingItems(Collections.singletonList(delivered));
        return app;
    }

    /**
     * Broadcasts the check extra to the survey receiver, idles, then returns the notification
     * posted under id 555, or null if none was posted.
     */
    static Notification invite(HermesApplication app) throws Exception {
        app.sendBroadcast(new Intent(app, SatisfactionSurvey.class).putExtra("start_survey_invite_check", true));
        Harness.idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(555);
    }

    @Test
    public void participatingFromTheInvitationRunsTheSurveyAndStoresTheResult() throws Exception {
        HermesApplication app = surveyReady(53.56);
        Notification invitation = invite(app);
        assertNotNull(invitation);

        // Starting the activity with the invitation's content intent does what a tap on it would
        // do.
        Intent participate = shadowOf(invitation.contentIntent).getSavedIntent();
        HermesActivity activity = Robolectric.buildActivity(HermesActivity.class, participate).setup().get();
        Harness.idle();
        ShadowActivity.IntentForResult survey = shadowOf(activity).getNextStartedActivityForResult();
        while (survey != null && survey.requestCode != SatisfactionSurvey.SURVEY_REQUEST_CODE) {
            survey = shadowOf(activity).getNextStartedActivityForResult(); // the splash screen comes first
        }
        assertEquals(SatisfactionSurvey.SURVEY_REQUEST_CODE, survey.requestCode);
        // The survey URL's data carries shipmentId=D1, which ties the survey to the delivered
        // shipment.
        assertTrue(survey.intent.getDataString(), survey.intent.getDataString().contains("shipmentId=D1"));
        // Opening the survey removes the invitation notification.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(555));

        SharedPreferences stored = app.getSharedPreferences("SatisfactionSurvey", Context.MODE_PRIVATE);
        // The store is cleared first, so a participation date found afterwards can only come from
        // this result.
        stored.edit().clear().commit();
        // The result carries a respondent JSON whose completion status is completed; this is what
        // leads to the participation date being stored.
        shadowOf(activity).receiveResult(survey.intent, Activity.RESULT_OK,
                new Intent().putExtra("smRespondent", "{\"completion_status\":\"completed\"}"));
        Harness.await(() -> stored.contains("date_of_last_participation_of_satisfaction_survey"));
        assertNotNull(stored.getString("date_of_last_participation_of_satisfaction_survey", null));
    }
}
