/*
 * Opens the privacy screen and calls its web view client's shouldOverrideUrlLoading with one URL
 * of each kind. After each call it reads what the activity started from Robolectric's shadow. Each
 * getNextStartedActivity call takes one intent off the shadow's queue, so each step reads exactly
 * what the call before it started. The steps cover four kinds of link: the objection link goes to
 * the consent activity, and mail links get a chooser with a subject per address. Web links stay in
 * the page until a browser is registered, and a tel link is handed to the system.
 */
package de.dallera.app.info;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import de.dallera.app.HermesActivity;
import de.dallera.app.R;
import de.dallera.app.Screens;
import de.dallera.app.StubServerRule;
import de.dallera.app.usercentrics.UsercentricsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rule: where a link on the imprint and privacy pages leads. */
@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void infoPageLinksGoToConsentMailWithSubjectBrowserOrSystem() {
        HermesActivity activity = Screens.open("privacy");
        WebView web = activity.findViewById(R.id.webView);
        // The client is read from the WebView's shadow, which holds the client the fragment set.
        WebViewClient links = shadowOf(web).getWebViewClient();
        ShadowActivity started = shadowOf(activity);

        // the objection link opens the consent screen, whatever its scheme
        assertTrue(links.shouldOverrideUrlLoading(web, "https://www.parcel-service.example/datenschutz/widersprechen"));
        // The intent names the consent activity directly by component, not by an action.
        assertEquals(UsercentricsActivity.class.getName(), started.getNextStartedActivity().getComponent().getClassName());

        // mail links get the subject that fits the address
        links.shouldOverrideUrlLoading(web, "mailto:datenschutz@company.example");
        // Mail links are offered through a chooser; the send intent is wrapped in its
        // EXTRA_INTENT.
        Intent privacy = started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, privacy.getAction());
        // The subject is appended URL-encoded, a space becoming %20, and it is chosen by the mail
        // address.
        assertEquals("mailto:datenschutz@company.example?subject=Anfrage%20zum%20Datenschutz", privacy.getDataString());
        links.shouldOverrideUrlLoading(web, "mailto:impressum@company.example");
        Intent imprint = started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the address differs from the call before, and the subject changes with it, while
        // the page stays the same.
        assertEquals("mailto:impressum@company.example?subject=Anfrage%20zum%20Impressum", imprint.getDataString());

        // web links open outside only when a browser can take them, else the page loads them itself
        String site = "https://www.parcel-service.example/datenschutz";
        // False leaves the URL to the WebView; nothing is started, so the queue stays empty.
        assertFalse(links.shouldOverrideUrlLoading(web, site));
        assertNull(started.getNextStartedActivity());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(site));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        // Registering a resolver for exactly this view intent makes a browser available for this
        // URL.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertTrue(links.shouldOverrideUrlLoading(web, site));
        // Web links are started directly, without a chooser, so the URI is read from the started
        // intent itself.
        assertEquals(Uri.parse(site), started.getNextStartedActivity().getData());

        // other schemes go to the system
        assertTrue(links.shouldOverrideUrlLoading(web, "tel:08001234567"));
        // The tel URI is passed on unchanged as the intent's data.
        assertEquals("tel:08001234567", started.getNextStartedActivity().getDataString());
    }
}
