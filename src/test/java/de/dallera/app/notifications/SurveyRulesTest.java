/*
 * Reuses the invitation test's setup and broadcast to check two cases where no invitation is
 * posted. A device outside the range's radius gets none. After an invitation is dismissed through
 * its delete intent, a second check on the same day posts none either.
 */
package de.dallera.app.notifications;

import android.app.Notification;
import android.content.Context;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dallera.app.Harness;
import de.dallera.app.HermesApplication;
import de.dallera.app.StubServerRule;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The invitation's rules: only inside a configured range, and once a day after dismissing. */
@RunWith(RobolectricTestRunner.class)
public class SurveyRulesTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void noInvitationOutsideTheRangesRadius() throws Exception {
        HermesApplication app = SurveyInvitationTest.surveyReady(53.60); // 5.6 km north of a 5 km range
        assertNull(SurveyInvitationTest.invite(app));
    }

    @Test
    public void dismissedInvitationIsNotRepeatedTheSameDay() throws Exception {
        HermesApplication app = SurveyInvitationTest.surveyReady(53.56);
        Notification invitation = SurveyInvitationTest.invite(app);
        assertNotNull(invitation);
        // Sending the delete intent's saved intent stands for swiping the invitation away; the
        // wait confirms that the dismissal stored a date.
        app.sendBroadcast(shadowOf(invitation.deleteIntent).getSavedIntent());
        Harness.await(() -> app.getSharedPreferences("SatisfactionSurvey", Context.MODE_PRIVATE)
                .contains("date_of_last_participation_of_satisfaction_survey"));
        ((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        assertNull(SurveyInvitationTest.invite(app));
    }
}
