/*
 * Opens the "info" screen and checks the imprint fragment's own title and the action bar. It then
 * reads the HTML its web view loaded, which must hold the two managers, the app version with its
 * build number and the hotline, and no "@@" left in the text. A tap on the drawer row tagged
 * "privacy" switches the page. The privacy page must then carry the privacy mail link, the
 * managers and the same version.
 */
package de.dallera.app.info;

import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dallera.app.Harness;
import de.dallera.app.HermesActivity;
import de.dallera.app.R;
import de.dallera.app.Screens;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.legal.InfoFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job: imprint and privacy pages from the menu, filled with version, managers and hotline. */
@RunWith(RobolectricTestRunner.class)
public class ImprintAndPrivacyTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void imprintAndPrivacyShowTheirAssetWithVersionManagersAndHotline() {
        HermesActivity activity = Screens.open("info");
        assertTrue(Screens.content(activity) instanceof InfoFragment);
        assertEquals("Impressum", ((TextView) Screens.content(activity).requireView().findViewById(R.id.title)).getText().toString());
        assertEquals("Impressum", activity.getSupportActionBar().getTitle().toString());
        String imprint = Screens.page(activity, R.id.webView);
        // The page is passed as the assertion message, so a failure prints the whole HTML.
        assertTrue(imprint, imprint.contains("<p>Max Mustermann<br>Erika Mustermann</p>"));
        assertTrue(imprint.contains("App-Version: 7.0.2 (275)"));
        assertTrue(imprint.contains("Service-Hotline: 0800 1234567"));
        assertFalse(imprint.contains("@@"));

        // The row is found by its tag inside the drawer layout and clicked directly, without
        // opening the drawer first.
        activity.findViewById(R.id.drawerLayout).findViewWithTag("privacy").performClick();
        // Runs the work the click posted, so the title and page are read only after the switch.
        Harness.settle();
        assertEquals("Datenschutz", activity.getSupportActionBar().getTitle().toString());
        String privacy = Screens.page(activity, R.id.webView);
        assertTrue(privacy, privacy.contains("mailto:datenschutz@company.example"));
        assertTrue(privacy.contains("Geschäftsführung: Max Mustermann<br>Erika Mustermann"));
        assertTrue(privacy.contains("App-Version: 7.0.2 (275)"));
    }
}
