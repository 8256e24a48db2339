package de.dallera.app.info;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

import de.dallera.app.HermesActivity;
import de.dallera.app.R;
import de.dallera.app.Screens;
import de.dallera.app.StubServerRule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rule: every @@name@@ of a page is filled from remote config; the phone visibility becomes a CSS display value. */
@RunWith(RobolectricTestRunner.class)
public class PlaceholderTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @SuppressWarnings("unchecked")
    private static void remoteConfig(String key, String value) throws Exception {
        Field values = FirebaseRemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Map<String, String>) values.get(FirebaseRemoteConfig.getInstance())).put(key, value);
    }

    @Test
    public void hiddenPhoneSupportHidesTheHotlineOnContactAndImprint() throws Exception {
        remoteConfig("support_phone_visible", "false");
        remoteConfig("service_hotline", "0800 7654321");

        String contact = Screens.page(Screens.open("contact"), R.id.contact);
        assertTrue(contact, contact.contains("<div id=\"servicePhone\" style=\"display:none\">"));
        assertTrue(contact.contains("contact://phone/0800 7654321"));
        assertFalse(contact.contains("display:inline"));

        String imprint = Screens.page(Screens.open("info"), R.id.webView);
        assertTrue(imprint, imprint.contains("<p style=\"display:none\">Service-Hotline: 0800 7654321</p>"));
    }

    @Test
    public void managersAreSplitIntoLinesAndNoPlaceholderIsLeft() throws Exception {
        remoteConfig("managers", "Anna Beispiel;Bernd Muster;Clara Probe");

        HermesActivity activity = Screens.open("privacy");
        String privacy = Screens.page(activity, R.id.webView);
        assertTrue(privacy, privacy.contains("Anna Beispiel<br>Bernd Muster<br>Clara Probe"));
        assertFalse(privacy.contains("@@"));
        assertFalse(privacy.contains(";"));
    }
}
