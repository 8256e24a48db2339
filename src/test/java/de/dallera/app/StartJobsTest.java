/*
 * Drives the app's start-up through Robolectric against the stub server on port 8787, which each
 * test resets and configures through its /admin paths. The app's requests come back on other
 * threads, so the tests use Harness.await and settle to wait for the next started activity or the
 * latest showing dialog. Before each test, setUp records an accepted-all consent decision with the
 * Usercentrics SDK so the start does not stop at the first consent layer. The private helpers
 * start MainActivity from the launcher intent, overwrite the application's version through
 * reflection, and gather a dialog's texts through AppStart.collectTexts.
 */
package de.dallera.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.usercentrics.sdk.Usercentrics;
import com.usercentrics.sdk.models.common.UserOptions;
import com.usercentrics.sdk.models.dataFacade.ConsentType;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import de.dallera.app.error.ErrorImprintActivity;
import de.dallera.app.error.ServerErrorActivity;
import de.dallera.app.fragments.news.NewsFragment;
import de.dallera.stubserver.StubServer;
import kotlin.Unit;

import static de.dallera.app.Harness.await;
import static de.dallera.app.Harness.post;
import static de.dallera.app.Harness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start jobs from the launcher on: consent passed, kill switch, server check, onboarding, navigation. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * One server serves the whole class. Its server field is reassigned when a test stops the
     * server and starts it again.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    private HermesApplication app;

    @Before
    public void setUp() throws Exception {
        // Clears kill commands, outage state and other server data left behind by the previous
        // test.
        post("/admin/reset", "{}");
        app = (HermesApplication) RuntimeEnvironment.getApplication();
        // a prior consent decision, so the consent page answers "no first layer" (retried: the server restarts in one test)
        AtomicBoolean decided = new AtomicBoolean();
        // Makes up to three attempts, each with a fresh SDK instance. A failure in either callback
        // sets failed, which ends the wait so the loop can try again.
        for (int attempt = 0; attempt < 3 && !decided.get(); attempt++) {
            Usercentrics usercentrics = new Usercentrics("YOUR_USERCENTRICS_SETTINGS_ID", new UserOptions(null, "DE", null, true, true, null, null), app);
            AtomicBoolean failed = new AtomicBoolean();
            // acceptAllServices is called only from the ready callback of initialize, so consent
            // is recorded on an initialized instance.
            usercentrics.initialize(values -> {
                // The SDK's Kotlin callbacks must return Unit, hence Unit.INSTANCE.
                usercentrics.acceptAllServices(ConsentType.EXPLICIT, () -> { decided.set(true); return Unit.INSTANCE; }, e -> { failed.set(true); return Unit.INSTANCE; });
                return Unit.INSTANCE;
            }, e -> { failed.set(true); return Unit.INSTANCE; });
            // await treats false as "not yet", so it keeps looping until either flag is set.
            await(() -> decided.get() || failed.get());
        }
        // If all three attempts failed, the setup fails here instead of letting the test run
        // without consent.
        assertTrue(decided.get());
    }

    @Test
    public void launchPassesConsentAndKillSwitchAndOpensTheMainScreenWithExtrasAndData() {
        // The launch intent carries a push ID extra and a tracking link as data; both are expected
        // to reach HermesActivity unchanged.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("dalleRa.push.id", "42").setData(Uri.parse("https://tracking.parcelo.example/?TrackID=123"));
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // MainActivity runs its checks asynchronously and only then starts HermesActivity, so the
        // start has to be awaited.
        Intent next = awaitStarted(main);
        assertEquals(HermesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("42", next.getStringExtra("dalleRa.push.id"));
        assertEquals("https://tracking.parcelo.example/?TrackID=123", next.getDataString());
        // A set last-update time shows that the kill commands were fetched from the server.
        assertNotNull(app.getKillService().getKillCommands().getLastUpdate()); // the kill server was asked
    }

    @Test
    public void killSwitchShowsTheMostUrgentDialogByItsShowRuleFromCacheWithinTheCooldown() throws Exception {
        // There are four commands: info shown always, a warning shown once, an update shown daily,
        // and a block limited to appVersion 6.*. With the app's normal version the block is
        // expected not to apply, and the warning is expected to show first.
        post("/admin/kill", "[{\"dialog\":{\"id\":1,\"title\":\"Info\",\"action\":\"info\",\"show\":\"always\"}},"
                + "{\"dialog\":{\"id\":2,\"title\":\"Warnung\",\"action\":\"warning\",\"show\":\"once\"}},"
                + "{\"dialog\":{\"id\":3,\"title\":\"Neue Version\",\"action\":\"update\",\"show\":\"daily\"}},"
                + "{\"appVersion\":\"6.*\",\"dialog\":{\"id\":4,\"title\":\"Gesperrt\",\"action\":\"block\"}}]");

        Activity first = startMain();
        AlertDialog warning = awaitDialog("Warnung");
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // JETZT UPDATEN
        settle();
        // The positive button opens the store page of the app.
        assertEquals("market://details?id=de.dallera.app&hl=de", shadowOf(first).getNextStartedActivity().getDataString());
        assertNull(app.getKillService().getKillCommands().getLastUpdate()); // cache dropped after update

        Activity second = startMain(); // reloaded: the warning was seen once, the update is next
        AlertDialog update = awaitDialog("Neue Version");
        // The negative button dismisses the update and lets the start continue to HermesActivity.
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // SPÄTER
        assertEquals(HermesActivity.class.getName(), awaitStarted(second).getComponent().getClassName());

        // The server now has no commands, so any dialog on the next start must come from the
        // cache.
        post("/admin/kill", "[]");
        startMain(); // within the cooldown: cached commands, the daily update was seen today
        // After the warning was seen once and the update seen today, only the always-shown info
        // remains.
        awaitDialog("Info");
    }

    @Test
    public void betaBuildAsksForVersionsFirstAndAFailedKillRequestLetsTheStartGoOn() throws Exception {
        // This block applies only to versions matching 6.*.
        post("/admin/kill", "[{\"appVersion\":\"6.*\",\"dialog\":{\"id\":4,\"title\":\"Gesperrt\",\"action\":\"block\"}}]");
        setVersion("7.0.2.beta"); // a beta build
        startMain();
        // A beta version makes the start offer a dialog for changing the version code. Entering
        // 6.1 makes the block command match.
        AlertDialog versions = awaitDialog("Versions Code ändern?");
        ((TextView) versions.findViewById(R.id.appVersionCode)).setText("6.1");
        versions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog block = awaitDialog("Gesperrt");
        assertFalse(block.getButton(AlertDialog.BUTTON_NEGATIVE).isShown()); // only the update button

        setVersion("7.0.2");
        // The cache is dropped and the server stopped, so the next start's kill request fails.
        app.getKillService().invalidateCache();
        SERVER.server.stop();
        try {
            Activity main = startMain();
            assertEquals(HermesActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
        } finally {
            // The server is restarted in finally so later tests still have it. setUp's consent
            // retries exist because of this restart.
            SERVER.server = StubServer.start(8787);
        }
    }

    @Test
    public void aKillDialogWithAnActionThisVersionDoesNotKnowLetsTheStartGoOn() throws Exception {
        // "maintenance" is an action this test expects the app not to know, yet the start still
        // reaches HermesActivity.
        post("/admin/kill", "[{\"dialog\":{\"id\":5,\"title\":\"Wartung\",\"action\":\"maintenance\"}}]");
        Activity main = startMain();
        assertEquals(HermesActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
    }

    @Test
    public void serverOutageShowsTheErrorScreenUntilTheServerAnswersAgain() throws Exception {
        // With the outage flag set, the server answers requests with errors.
        post("/admin/outage", "{\"down\":true}");
        // Puts the app into error state and sets the stored last-check time to 0, so the start
        // treats the last check as long past.
        ServerErrorActivity.rememberErrorState(app);
        app.getSharedPreferences("error.store", 0).edit().putLong("error.store.last_check", 0L).commit();
        Activity main = startMain();
        Intent error = awaitStarted(main);
        assertEquals(ServerErrorActivity.class.getName(), error.getComponent().getClassName());

        ActivityController<ServerErrorActivity> screen = Robolectric.buildActivity(ServerErrorActivity.class, error).setup();
        TextView lastCheck = screen.get().findViewById(R.id.lastCheckTime);
        // Once the screen has run its check, the label shows a time in the form HH:MM Uhr.
        await(() -> lastCheck.getText().toString().matches("\\d\\d:\\d\\d Uhr"));
        screen.get().findViewById(R.id.imprintButton).performClick();
        assertEquals(ErrorImprintActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());

        // The outage is lifted and the last check is reset again, so the resume below checks at
        // once.
        post("/admin/outage", "{\"down\":false}");
        app.getSharedPreferences("error.store", 0).edit().putLong("error.store.last_check", 0L).commit();
        // Resuming re-runs the check. Because the server answers now, the screen starts
        // HermesActivity, finishes, and clears the error state.
        screen.pause().resume();
        assertEquals(HermesActivity.class.getName(), awaitStarted(screen.get()).getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
        assertFalse(ServerErrorActivity.isErrorState(app));
    }

    @Test
    public void onboardingPagesShowAfterInstallThenOpenTheDrawerAndNotAgain() {
        // On a first start HermesActivity starts the splash screen for a result.
        ActivityController<HermesActivity> main = Robolectric.buildActivity(HermesActivity.class).setup();
        settle();
        Intent splashIntent = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        assertEquals(SplashScreenActivity.class.getName(), splashIntent.getComponent().getClassName());

        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, splashIntent).setup();
        settle();
        // The onboarding pager holds three pages.
        assertEquals(3, ((androidx.viewpager.widget.ViewPager) splash.get().findViewById(R.id.featurePager)).getAdapter().getCount());
        splash.get().findViewById(R.id.abortFeatureButton).performClick();
        assertTrue(splash.get().isFinishing());
        // Aborting the onboarding returns result code 1.
        assertEquals(1, shadowOf(splash.get()).getResultCode());
        splash.pause().stop().destroy();
        DrawerLayout drawer = main.get().findViewById(R.id.drawerLayout);
        AtomicBoolean opening = new AtomicBoolean();
        // The listener records whether the drawer ever entered the settling state, so the check
        // passes whether the drawer is fully open or still opening.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                opening.set(opening.get() || state == DrawerLayout.STATE_SETTLING);
            }
        });
        // Passing result 1 back to HermesActivity is what should open the drawer.
        shadowOf(main.get()).receiveResult(splashIntent, 1, null);
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START) || opening.get());

        // A later splash start finishes at once with -1 (Activity.RESULT_OK), so onboarding is not
        // shown again.
        ActivityController<SplashScreenActivity> again = Robolectric.buildActivity(SplashScreenActivity.class, splashIntent).setup();
        assertTrue(again.get().isFinishing());
        assertEquals(-1, shadowOf(again.get()).getResultCode());
    }

    @Test
    public void drawerRowSwitchesTheScreenTheNextStartShowsItAgainAndTheFirstBackAsksForARating() {
        SharedPreferences rater = app.getSharedPreferences("app_rater_store", 0);
        // Six launches and a first launch 72 hours ago set up the counters the rating prompt
        // reads.
        rater.edit().putLong(".number_of_launches", 6).putLong(".first_launch_date", System.currentTimeMillis() - 72 * 3600_000L).commit();
        HermesActivity main = Robolectric.buildActivity(HermesActivity.class).setup().get();
        settle();

        // Tapping the drawer row tagged "news" swaps the content fragment and the current screen
        // ID.
        main.findViewById(R.id.menuContainer).findViewWithTag("news").performClick();
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof NewsFragment);
        assertEquals("news", main.getCurrentFragmentId());

        // The first back press shows the rating dialog instead of closing; only the second one
        // finishes the activity.
        main.onBackPressed();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.rate_title)));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // A new instance opens on the news screen again, so the last chosen screen is restored.
        HermesActivity next = Robolectric.buildActivity(HermesActivity.class).setup().get(); // the next start
        settle();
        assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof NewsFragment);
    }

    @Test
    public void aCallAnswering503WhileTheCheckUrlFailsTooOpensTheErrorScreen() throws Exception {
        // A stored tracking item makes the list sync one shipment at start, and that call is what
        // meets the outage.
        app.getTrackingItemsStorageService().addPlaceHolderTrackingItem("12345678901234");
        post("/admin/outage", "{\"down\":true}"); // the API, the check URL among it, answers 503
        HermesActivity main = Robolectric.buildActivity(HermesActivity.class).setup().get(); // its list syncs the shipment
        // HermesActivity finishes after it starts the error screen.
        await(() -> main.isFinishing());
        Intent started;
        // Started intents are taken one by one until the error screen turns up.
        do {
            started = shadowOf(main).getNextStartedActivity(); // the splash screen of the first start comes first
        } while (!ServerErrorActivity.class.getName().equals(started.getComponent().getClassName()));
        assertTrue(ServerErrorActivity.isErrorState(app));
    }

    @Test
    public void menuCountsUpdatedShipmentsAndGreetsTheSignedInUserByTimeOfDay() throws Exception {
        // A single stored item is expected to raise the updated-shipment badge to 1 once the sync
        // is done.
        app.getTrackingItemsStorageService().addPlaceHolderTrackingItem("12345678901234");
        ActivityController<HermesActivity> main = Robolectric.buildActivity(HermesActivity.class).setup();
        TextView badge = main.get().findViewById(R.id.trackingBadge);
        await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());

        // The greeting by time of day is checked only after signing in.
        TrackingTestBase.signIn();
        TimeZone zone = TimeZone.getDefault();
        // The current UTC hour is the base for each target time zone.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        try {
            for (Object[] hourAndGreeting : new Object[][]{{9, "Guten Morgen"}, {10, "Guten Tag"}, {17, "Guten Tag"}, {18, "Guten Abend"}}) {
                // The zone offset is chosen so that local time equals the target hour. For
                // example, a target of 9 with UTC hour 14 gives (9 − 14 + 24) % 24 = 19, i.e.
                // GMT+19:00, and 14 + 19 = 33 ≡ 9.
                TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + ((int) hourAndGreeting[0] - utcHour + 24) % 24 + ":00"));
                // Pausing and resuming the activity rebuilds the greeting under the new default
                // zone.
                main.pause().resume();
                String label = ((TextView) main.get().findViewById(R.id.menuAccountItem)).getText().toString();
                // The expected boundaries are: 9 gives Morgen, 10 and 17 give Tag, and 18 gives
                // Abend.
                assertTrue(label, label.startsWith(hourAndGreeting[1] + "!"));
            }
        } finally {
            // The default zone is JVM-wide, so it is restored for the tests that follow.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void shareAndCareerRowsHandOverToTheChooserAndTheBrowser() {
        // Opening the share row starts a chooser that wraps an ACTION_SEND intent carrying the
        // share text.
        HermesActivity main = Screens.open("share");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        // The career row starts a view of the careers URL.
        main.findViewById(R.id.menuContainer).findViewWithTag("career").performClick();
        assertEquals(app.getString(R.string.url_career), shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals("tracking", main.getCurrentFragmentId()); // action rows keep the screen
    }

    /**
     * Overwrites the application's private version field, which the kill-switch start reads.
     */
    private void setVersion(String version) throws Exception {
        java.lang.reflect.Field field = HermesApplication.class.getDeclaredField("version");
        field.setAccessible(true);
        field.set(app, version);
    }

    private Activity startMain() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Waits until an activity start has been recorded, then takes it off the queue so the next
     * wait sees a later start.
     */
    private static Intent awaitStarted(Activity activity) {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Waits until the latest dialog is showing and one of its texts contains the title, then
     * returns it as an AlertDialog.
     */
    private static AlertDialog awaitDialog(String title) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog()).contains(title));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Gathers the texts of all views under the dialog's decor view.
     */
    private static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        AppStart.collectTexts(dialog.getWindow().getDecorView(), texts);
        return texts;
    }
}
