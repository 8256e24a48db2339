/*
 * Drives the consent manager through the launcher activity against the stub server. Each test
 * starts MainActivity, waits for the banner dialog or its absence, acts on it, and waits until the
 * launcher starts HermesActivity. Results are read from three places: the app's UsercentricsUtil
 * flags, the SDK's data in the default SharedPreferences (uc_settings, uc_consents_buffer and the
 * IAB keys), and the server's consent history and tracking events, fetched by saved() and
 * tracked(). Admin endpoints switch the server's outage, variant and location. The outage tests
 * switch the outage back, and the variant tests post a reset in finally, because the server
 * outlives each test through the class rule.
 */
package de.dallera.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.usercentrics.sdk.Usercentrics;
import com.usercentrics.sdk.models.common.InitialUIValues;
import com.usercentrics.sdk.models.common.InitialView;
import com.usercentrics.sdk.models.common.UserOptions;
import com.usercentrics.sdk.services.api.HttpRequests;
import com.usercentrics.sdk.services.iabtcf.core.TCModel;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import de.dallera.app.usercentrics.ConsentService;
import de.dallera.app.usercentrics.UsercentricsActivity;
import de.dallera.app.usercentrics.UsercentricsUtil;
import kotlin.Unit;
import tcf.core.codec.TCString;
import u.a.a.j_2;

import static de.dallera.app.Harness.await;
import static de.dallera.app.Harness.get;
import static de.dallera.app.Harness.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The consent manager from the app's start: banner, the manager's UI, saving, restoring and the app's reaction. */
@RunWith(RobolectricTestRunner.class)
public class ConsentStartTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    private final HermesApplication app = (HermesApplication) RuntimeEnvironment.getApplication();

    /** TCFTest points the SDK at its own port; the rule's server is on 8787. */
    @Before
    public void consentServerOnTheRulesPort() {
        // unreachableConsentServerSkipsTheBannerAndRefusesEveryService changes the same static
        // value and puts its own value back in finally.
        HttpRequests.Companion.setBaseUrl("http://127.0.0.1:8787/consent/");
    }

    @Test
    public void firstStartAgreeSavesEveryServiceTracksPagesAndTheBannerReturnsOnlyOnAVersionChange() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Passing null as previous accepts any dialog that is showing.
        Dialog banner = awaitBanner(null);
        banner.findViewById(R.id.agreeButton).performClick();
        awaitMainScreen(first);

        for (ConsentService service : ConsentService.values()) {
            // The service name is the failure message.
            assertTrue(service.name(), util().serviceEnabled(service));
        }
        // Waits for three history records, one per stub template, before reading the statuses.
        Map<String, Boolean> saved = awaitSaved(3);
        assertEquals(Boolean.TRUE, saved.get("stub-crashlytics"));
        assertEquals(Boolean.TRUE, saved.get("stub-mapp"));
        assertEquals(Boolean.TRUE, saved.get("stub-adition"));
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertFalse(j_2.f.a().isOptOut());
        // The stored settings keep the language given to the SDK.
        assertEquals("de", storedSettings().get("language").getAsString());

        // second start: consents restored, no banner
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitMainScreen(second);
        // getLatestDialog still returns the first banner, so the second start showed no dialog at
        // all.
        assertSame(banner, ShadowDialog.getLatestDialog());
        assertTrue(util().serviceEnabled(ConsentService.crashlytics));

        // another device restores the session: decided, with the server's history, so its next start shows no banner either
        String controllerId = storedSettings().get("controllerId").getAsString();
        prefs().edit().clear().commit();
        AtomicReference<InitialUIValues> restored = new AtomicReference<>();
        // A second SDK instance with the same settings id and language. restoreUserSession is
        // nested in initialize's success callback because it must run after initialization, and an
        // error from either step becomes an AssertionError.
        Usercentrics device = new Usercentrics("YOUR_USERCENTRICS_SETTINGS_ID", new UserOptions(null, "de", null, true, true, null, null), app);
        device.initialize(fresh -> { device.restoreUserSession(controllerId, values -> { restored.set(values); return Unit.INSTANCE; },
                e -> { throw new AssertionError(e.getMessage()); }); return Unit.INSTANCE; }, e -> { throw new AssertionError(e.getMessage()); });
        await(() -> restored.get() != null);
        // NONE as the initial layer means the restored session needs no banner.
        assertEquals(InitialView.NONE, restored.get().getInitialLayer());
        // Index 1 of the stored services array must be the crashlytics stub, and its first history
        // entry must carry the accept-all action restored from the server.
        JsonObject crashlytics = storedSettings().getAsJsonArray("services").get(1).getAsJsonObject();
        assertEquals("stub-crashlytics", crashlytics.get("id").getAsString());
        assertEquals("ACCEPT_ALL_SERVICES", crashlytics.getAsJsonArray("history").get(0).getAsJsonObject().get("action").getAsString());
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitMainScreen(third);
        // The start after the restore also shows no new dialog; the latest one is still the first
        // banner.
        assertSame(banner, ShadowDialog.getLatestDialog());
        assertTrue(util().serviceEnabled(ConsentService.crashlytics));

        // the settings version stored on the device differs in its minor part from the served 1.0.0
        JsonObject stored = storedSettings();
        stored.addProperty("version", "1.1.0");
        prefs().edit().putString("uc_settings", stored.toString()).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitBanner(banner);

        Robolectric.buildActivity(HermesActivity.class).setup(); // the tracking list's page reaches the analytics server
        // An entry must read exactly "page tracking", that is, kind page with context name
        // tracking, as tracked() builds it.
        await(() -> tracked().contains("page tracking"));
    }

    @Test
    public void denySavesEveryServiceAsRefusedAndSwitchesOffCrashReportingAndAnalytics() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button deny = awaitBanner(null).findViewById(R.id.denyButton);
        assertEquals(app.getColor(R.color.primary), deny.getCurrentTextColor()); // readable on the white banner
        deny.performClick();
        awaitMainScreen(activity);

        for (ConsentService service : ConsentService.values()) {
            assertFalse(service.name(), util().serviceEnabled(service));
        }
        // After a deny, the three records carry false.
        Map<String, Boolean> saved = awaitSaved(3);
        assertEquals(Boolean.FALSE, saved.get("stub-crashlytics"));
        assertEquals(Boolean.FALSE, saved.get("stub-adition"));
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertTrue(j_2.f.a().isOptOut());
        Robolectric.buildActivity(HermesActivity.class).setup();
        Harness.settle();
        // neither the page nor the deny click, which the app sends without consent, reaches the analytics server
        assertFalse(tracked().contains("page tracking"));
        assertFalse(tracked().contains("event Cookiebanner Ablehnen"));
    }

    @Test
    public void editShowsTheManagersUiWhoseSwitchesSaveChoicesPerCategoryAndPerService() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The manager's UI opens inside the launcher layout's usercentricView.
        ViewGroup parent = editFromTheBanner(activity);

        find(parent, "MarketingRadio").performClick();  // category: Mapp and Adition on
        // The tab bar is taken as the grandparent of the "Kategorien" label; its second child is
        // the services tab.
        ViewGroup tabs = (ViewGroup) find(parent, "Kategorien").getParent().getParent();
        tabs.getChildAt(1).performClick();              // services tab
        find(parent, "AditionRadio").performClick();    // service: Adition off again
        find(parent, "Einstellungen speichern").performClick();
        awaitMainScreen(activity);

        // Saving removes the manager's UI from its parent.
        assertEquals(0, parent.getChildCount());
        assertTrue(util().serviceEnabled(ConsentService.caldalin));
        // The later per-service switch overrides the category for adition, and crashlytics stays
        // off because only the marketing category was switched on.
        assertFalse(util().serviceEnabled(ConsentService.adition));
        assertFalse(util().serviceEnabled(ConsentService.crashlytics));
        assertEquals(Boolean.TRUE, awaitSaved(1).get("stub-mapp"));
    }

    @Test
    public void consentsSavedWhileTheEndpointIsDownAreKeptBufferedAndResent() throws Exception {
        // With the consent endpoint reporting down, the remote save fails while the local choice
        // still applies.
        post("/admin/consent/outage", "{\"down\":true}");
        try {
            MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
            awaitBanner(null).findViewById(R.id.agreeButton).performClick();
            awaitMainScreen(first);
            // A non-empty uc_consents_buffer holds consents waiting to be sent.
            await(() -> !prefs().getString("uc_consents_buffer", "").isEmpty());
            assertTrue(util().serviceEnabled(ConsentService.adition));
            // Nothing has reached the server's history yet.
            assertTrue(saved().isEmpty());
        } finally {
            post("/admin/consent/outage", "{\"down\":false}");
        }
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitMainScreen(second);
        // The next start, with the endpoint back, sends the buffer. The emptied buffer is stored
        // as "{}" rather than removed, and the condition checks that together with at least three
        // saved records.
        await(() -> saved().size() >= 3 && prefs().getString("uc_consents_buffer", "").equals("{}"));
        assertEquals(Boolean.TRUE, saved().get("stub-adition"));
    }

    @Test
    public void unreachableConsentServerSkipsTheBannerAndRefusesEveryService() throws Exception {
        String base = HttpRequests.Companion.getBaseUrl();
        // Port 1 on the loopback address is expected to refuse connections, so the SDK cannot load
        // its settings from there.
        HttpRequests.Companion.setBaseUrl("http://127.0.0.1:1/consent/");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            awaitMainScreen(activity);
            // No dialog was shown in this test at all, and crashlytics stays refused.
            assertEquals(null, ShadowDialog.getLatestDialog());
            assertFalse(util().serviceEnabled(ConsentService.crashlytics));
        } finally {
            HttpRequests.Companion.setBaseUrl(base);
        }
    }

    @Test
    public void theRetryTimerResendsBufferedConsentsOnceTheEndpointAnswersAgain() throws Exception {
        // The outage is lifted only after the deny is buffered, so the first send attempt has
        // already failed.
        post("/admin/consent/outage", "{\"down\":true}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitBanner(null).findViewById(R.id.denyButton).performClick();
        awaitMainScreen(activity);
        await(() -> !prefs().getString("uc_consents_buffer", "").isEmpty());
        post("/admin/consent/outage", "{\"down\":false}");
        assertTrue(saved().isEmpty());

        // Advancing the main looper's clock by five minutes runs the scheduled resend within the
        // same activity, with no new start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); // the same app run, no new start
        await(() -> saved().size() >= 3 && prefs().getString("uc_consents_buffer", "").equals("{}"));
        assertEquals(Boolean.FALSE, saved().get("stub-crashlytics"));
    }

    @Test
    public void tcfVariantAcceptsDeniesAndSavesChoicesPerPurposeAndVendorIntoTheTCString() throws Exception {
        // In the tcf variant the first layer lists stacks of purposes and special features, which
        // the two finds below require.
        post("/admin/consent/variant", "{\"variant\":\"tcf\"}");
        try {
            MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
            ViewGroup firstLayer = editFromTheBanner(first);
            find(firstLayer, "Personalisierte Anzeigen");                      // a stack
            find(firstLayer, "Genaue Standortdaten und Identifikation");       // a stack of special features
            find(firstLayer, "acceptAllButton").performClick();
            awaitMainScreen(first);
            // Purpose 5 and vendor 755 are read back from the TC string that accept-all stored.
            assertTrue(tcModel().getPurposeConsents().contains(5) && tcModel().getVendorConsents().contains(755));
            // Awaited rather than asserted at once, so the app's own service flags may update
            // later than the TC string.
            await(() -> util().serviceEnabled(ConsentService.crashlytics)); // the non-IAB services too

            // change later: purpose 1 off on the first layer, vendor 755 off on the second layer's vendor tab
            ViewGroup page = openConsentActivity();
            toggle(page, "Informationen auf einem Gerät speichern");
            ((View) find(page, "Anbieterliste").getParent()).performClick();
            ArrayList<View> firstLayerStacks = new ArrayList<>();
            page.findViewsWithText(firstLayerStacks, "Genaue Standortdaten und Identifikation", View.FIND_VIEWS_WITH_TEXT);
            assertTrue(firstLayerStacks.isEmpty()); // the second layer replaces the first layer's body
            toggle(page, "Demo Messdienst KG");
            // Saving stores a new TC string, which tcModel() decodes again on each call.
            find(page, "saveChangesButton").performClick();
            TCModel choices = tcModel();
            // Only the toggled purpose 1 and vendor 755 are off; purpose 2 and vendor 8 keep the
            // earlier accept.
            assertFalse(choices.getPurposeConsents().contains(1));
            assertTrue(choices.getPurposeConsents().contains(2));
            assertFalse(choices.getVendorConsents().contains(755));
            assertTrue(choices.getVendorConsents().contains(8));

            find(openConsentActivity(), "denyAllButton").performClick();
            // Summing the two max ids makes one assertion expect both consent vectors to hold no
            // id after deny-all.
            assertEquals(0, tcModel().getPurposeConsents().getMaxId() + tcModel().getVendorConsents().getMaxId());
            await(() -> !util().serviceEnabled(ConsentService.crashlytics));
        } finally {
            // Posted in finally so that a failed assertion still resets the server for later
            // tests.
            post("/admin/reset", "{}");
        }
    }

    @Test
    public void ccpaVariantOutsideTheEuAcceptsAtTheFirstStartAndItsOptOutButtonSavesTheChoiceAsTheUsPrivacyString() throws Exception {
        post("/admin/consent/variant", "{\"variant\":\"ccpa\"}");
        // A US location together with the ccpa variant makes the first start accept without a
        // banner.
        post("/admin/consent/location", "{\"countryCode\":\"US\",\"countryName\":\"USA\",\"regionCode\":\"NY\"}");
        try {
            awaitMainScreen(Robolectric.buildActivity(MainActivity.class).setup().get()); // no banner: accepted implicitly
            assertEquals(Boolean.TRUE, awaitSaved(3).get("stub-mapp"));
            assertTrue(util().serviceEnabled(ConsentService.caldalin));
            // The control is found by its content description; clicking it opts out.
            find(openConsentActivity(), "Toggle True - deny all").performClick(); // opted out of the sale
            // The stored string under IABUSPrivacy_String is awaited first, then one template's
            // server record turning false.
            await(() -> "1YYN".equals(prefs().getString("IABUSPrivacy_String", null)));
            await(() -> Boolean.FALSE.equals(saved().get("stub-mapp")));
            assertFalse(util().serviceEnabled(ConsentService.caldalin));
        } finally {
            post("/admin/reset", "{}");
        }
    }

    /** The banner's edit button shows the manager's UI in the launcher layout; returns its parent once the UI is in. */
    private ViewGroup editFromTheBanner(MainActivity activity) {
        awaitBanner(null).findViewById(R.id.editButton).performClick();
        ViewGroup parent = activity.findViewById(R.id.usercentricView);
        // The UI is attached asynchronously, so the child count is polled.
        await(() -> parent.getChildCount() > 0);
        return parent;
    }

    /** Opens the consent UI as Settings' "data usage" does and returns its parent once the UI is in. */
    private ViewGroup openConsentActivity() {
        UsercentricsActivity activity = Robolectric.buildActivity(UsercentricsActivity.class).setup().get();
        ViewGroup parent = activity.findViewById(R.id.usercentricView);
        await(() -> parent.getChildCount() > 0);
        return parent;
    }

    /** The TC string stored under IABTCF_TCString, decoded. */
    private TCModel tcModel() {
        // Decodes whatever string is stored at the time of the call, so each call reflects the
        // latest save.
        return TCString.INSTANCE.decode(prefs().getString("IABTCF_TCString", null), null);
    }

    /** Clicks the first switch in the row or card whose title holds label. */
    private static void toggle(View root, String label) {
        // Starts at the label's parent and climbs through ancestors until one contains a
        // SwitchCompat. This pairs a label and a switch that sit in sibling containers of the same
        // card.
        View row = (View) find(root, label).getParent();
        while (firstSwitch(row) == null) {
            row = (View) row.getParent();
        }
        firstSwitch(row).performClick();
    }

    private static View firstSwitch(View view) {
        // The loop condition also checks instanceof, so a plain view skips the loop. Children are
        // searched before the view itself, which gives the first switch in depth-first order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = firstSwitch(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof SwitchCompat ? view : null;
    }

    private UsercentricsUtil util() {
        return app.getUsercentricsUtil();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private JsonObject storedSettings() {
        // Missing settings are read as "{}", an empty object, so has() checks work before the SDK
        // has saved anything.
        return JsonParser.parseString(prefs().getString("uc_settings", "{}")).getAsJsonObject();
    }

    private Dialog awaitBanner(Dialog previous) {
        // Each poll re-evaluates all three conditions. Comparing with previous lets a caller wait
        // for a second banner while the first one is still the latest dialog.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        assertNotSame(previous, ShadowDialog.getLatestDialog());
        return ShadowDialog.getLatestDialog();
    }

    private void awaitMainScreen(MainActivity activity) {
        // peek waits without consuming. The get then removes the intent, so a later call on the
        // same activity waits for a new start.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HermesActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The latest status the stub server holds per template for this device's controller id. */
    private Map<String, Boolean> saved() {
        Map<String, Boolean> result = new HashMap<>();
        // Without a controller id the device has saved nothing, so no server call is made and the
        // map stays empty.
        String controllerId = storedSettings().has("controllerId") ? storedSettings().get("controllerId").getAsString() : "";
        if (controllerId.isEmpty()) {
            return result;
        }
        // Records are put in array order, so a later record for the same template overwrites an
        // earlier one.
        for (JsonElement record : JsonParser.parseString(get("/consent/consentsHistory?controllerId=" + controllerId)).getAsJsonArray()) {
            JsonObject consent = record.getAsJsonObject();
            result.put(consent.get("templateId").getAsString(), consent.get("status").getAsBoolean());
        }
        return result;
    }

    private Map<String, Boolean> awaitSaved(int atLeast) {
        await(() -> saved().size() >= atLeast);
        // The map is read again after the wait, so it may already hold more than atLeast entries.
        return saved();
    }

    /** "kind name" of each page and event the analytics server holds. */
    private static List<String> tracked() {
        List<String> result = new ArrayList<>();
        for (JsonElement event : JsonParser.parseString(get("/admin/tracking/events")).getAsJsonArray()) {
            JsonObject e = event.getAsJsonObject();
            // Each entry is the kind parameter, a space and the context name; kind page with
            // context tracking gives "page tracking".
            result.add(e.getAsJsonObject("params").get("kind").getAsString() + " " + e.get("contextName").getAsString());
        }
        return result;
    }

    private static View find(View root, String textOrDescription) {
        ArrayList<View> found = new ArrayList<>();
        // Matches either visible text or content description. The label doubles as the assertion
        // message when nothing matches, and the first match wins.
        root.findViewsWithText(found, textOrDescription, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse(textOrDescription, found.isEmpty());
        return found.get(0);
    }
}
