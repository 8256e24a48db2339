/*
 * Tests the contact page opened from the menu. The page HTML must carry the hotline from remote
 * config with its placeholders filled in. The page's WebViewClient turns each contact link into an
 * intent for the phone, mail or social apps. It swallows any other URL without starting anything.
 * A separate test checks that with no dialer installed the phone link shows a toast instead.
 */
package de.dallera.app.info;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import de.dallera.app.HermesActivity;
import de.dallera.app.R;
import de.dallera.app.Screens;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.legal.ContactFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the contact page from the menu, with the hotline from remote config and its links. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    /**
     * The stub server provides the remote config that supplies the hotline number.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void contactPageShowsTheHotlineAndItsLinksOpenMailPhoneAndSocialApps() {
        HermesActivity activity = Screens.open("contact");
        assertTrue(Screens.content(activity) instanceof ContactFragment);
        String page = Screens.page(activity, R.id.contact);
        // The hotline number goes into both the link target and the link text.
        assertTrue(page, page.contains("<a href=\"contact://phone/0800 1234567\">0800 1234567</a>"));
        assertTrue(page.contains("display:inline"));
        // No double-at placeholder markers may remain in the rendered page.
        assertFalse(page.contains("@@"));

        WebView web = activity.findViewById(R.id.contact);
        WebViewClient links = shadowOf(web).getWebViewClient();
        ShadowActivity started = shadowOf(activity);

        // Returning true means the app handles the link itself; the spaces in the number are
        // dropped in the resulting tel URI.
        assertTrue(links.shouldOverrideUrlLoading(web, "contact://phone/0800 1234567"));
        assertEquals(Uri.parse("tel:08001234567"), started.getNextStartedActivity().getData());

        // The mail link starts an ACTION_SENDTO intent to a single support address, and the
        // prefilled body includes the app's version line.
        links.shouldOverrideUrlLoading(web, "contact://mail");
        Intent mail = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"mobile-support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App: 7.0.2"));

        // The cancellation link mails a different address, with a body that begins with the
        // cancellation sentence.
        links.shouldOverrideUrlLoading(web, "contact://storno");
        Intent storno = started.getNextStartedActivity();
        assertArrayEquals(new String[]{"paymentsupport@company.example"}, storno.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(storno.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hiermit storniere ich"));

        // Each social link opens a view intent checked by host or scheme alone.
        links.shouldOverrideUrlLoading(web, "contact://twitter");
        assertEquals("www.twitter.com", started.getNextStartedActivity().getData().getHost());
        links.shouldOverrideUrlLoading(web, "contact://whatsapp");
        assertEquals("whatsapp", started.getNextStartedActivity().getData().getScheme());

        // anything else on the page goes nowhere
        assertTrue(links.shouldOverrideUrlLoading(web, "https://www.parcel-service.example"));
        assertEquals(null, started.getNextStartedActivity());
    }

    @Test
    public void phoneLinkOnADeviceWithoutADialerShowsAHint() {
        HermesActivity activity = Screens.open("contact");
        // Making Robolectric check activities means an intent with no handling app is not
        // resolved, which here covers the phone intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app handles tel:
        WebView web = activity.findViewById(R.id.contact);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "contact://phone/0800 1234567"));
        // The missing dialer is reported in a toast instead of an error.
        assertEquals("Keine Telefon-App gefunden", ShadowToast.getTextOfLatestToast());
    }
}
