/*
 * Opens the "booking" screen and checks that it shows a web fragment with the desired-delivery
 * title, loading the stub server's landing page. It then calls the web view client's link handler
 * with a PDF link twice. On the first call no app can view PDFs, so the handler only shows a toast
 * and starts nothing. A viewer is then registered with Robolectric's package manager shadow, and
 * the same call starts a chooser whose wrapped intent carries the PDF's URI and MIME type.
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
import org.robolectric.shadows.ShadowToast;

import de.dallera.app.HermesActivity;
import de.dallera.app.R;
import de.dallera.app.Screens;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.WebViewFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the desired-delivery web page from the menu; its PDF links go to an outside viewer. */
@RunWith(RobolectricTestRunner.class)
public class DesiredDeliveryPageTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void bookingShowsTheLandingPageAndOffersPdfLinksToAViewer() {
        HermesActivity activity = Screens.open("booking");
        assertTrue(Screens.content(activity) instanceof WebViewFragment);
        assertEquals("WunschZustellung", activity.getSupportActionBar().getTitle().toString());
        String landing = "http://127.0.0.1:8787/web/wunschzustellung";
        assertEquals(landing, Screens.web(activity, R.id.webView).getLastLoadedUrl());

        WebView web = activity.findViewById(R.id.webView);
        WebViewClient links = Screens.web(activity, R.id.webView).getWebViewClient();
        String pdf = "http://127.0.0.1:8787/web/wunschzustellung/bedingungen.pdf";
        // The return value is ignored here; only the side effects, a toast or a started activity,
        // are checked.
        links.shouldOverrideUrlLoading(web, pdf);
        assertEquals("kein PDF Viewer gefunden", ShadowToast.getTextOfLatestToast());
        // With no viewer resolved the shadow's queue of started intents stays empty, so this reads
        // null.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The registered intent has the same action, URI and type as the one the handler asks
        // about, so the viewer is found for this exact link.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(pdf), "application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.pdf";
        viewer.activityInfo.name = "org.example.pdf.Viewer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, viewer);
        links.shouldOverrideUrlLoading(web, pdf);
        // The started activity is a chooser, so data and type are read from the view intent it
        // wraps in EXTRA_INTENT.
        Intent offered = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", offered.getType());
        assertEquals(Uri.parse(pdf), offered.getData());
    }
}
