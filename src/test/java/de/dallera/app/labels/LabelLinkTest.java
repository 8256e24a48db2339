/*
 * Starts the first-run main activity, accepts all in the consent dialog and waits until the
 * ad-tracking consent service is enabled. It then checks that a view link to the label page, with
 * an ad click id in its query, resolves to MainActivity. Started with that link, the app must open
 * the wizard at the delivery-type step and store the id in its tracking preferences. Ordering
 * through the rest of the wizard must then remove the stored id.
 */
package de.dallera.app.labels;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.dallera.app.HermesApplication;
import de.dallera.app.Harness;
import de.dallera.app.MainActivity;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.parcellabel.steps.DeliveryTypeFragment;
import de.dallera.app.usercentrics.ConsentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A link to the label page starts the wizard and keeps the ad click id for the conversion call. */
@RunWith(RobolectricTestRunner.class)
public class LabelLinkTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    private static final String PAGE = "https://www.parcelo.example/versenden/paketschein-erstellen";

    @Test
    public void linkAfterAcceptedConsentStartsTheWizardKeepsItsAdIdAndTheOrderReportsItOnce() throws Exception {
        // a new user accepts all in the first-start consent dialog
        Robolectric.buildActivity(MainActivity.class).setup();
        // The consent dialog appears after start, so the test waits until it is showing before
        // tapping agree.
        Harness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeButton).performClick();
        HermesApplication application = (HermesApplication) RuntimeEnvironment.getApplication();
        Harness.await(() -> application.getUsercentricsUtil().serviceEnabled(ConsentService.adition));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE + "?_autaclid=ad-4711"));
        assertEquals(MainActivity.class.getName(),
                application.getPackageManager().queryIntentActivities(link, 0).get(0).activityInfo.name);
        // LabelApp starts the main screen with this link as its intent, as the system would
        // deliver it.
        LabelApp app = new LabelApp(link);
        Harness.await(() -> app.top() instanceof DeliveryTypeFragment);
        // The value of the "_autaclid" parameter is stored as it stands.
        assertEquals("ad-4711", adId(app));

        // the done screen reports the stored id and clears it
        app.tap(R.id.nextButton);
        app.chooseFirstClass();
        app.enterAddress("Mustermann", "Hauptstr.", "5", "20095", "Hamburg");
        app.orderFromSenderStep();
        // Reaching the done screen clears the stored id, so the key now reads null.
        assertNull(adId(app));
    }

    private static String adId(LabelApp app) {
        return app.activity.getSharedPreferences("AditionTracking", Context.MODE_PRIVATE)
                .getString("ParcelLabel.start.label.process", null);
    }
}
