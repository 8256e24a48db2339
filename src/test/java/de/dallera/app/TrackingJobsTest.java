/*
 * Robolectric tests that run each tracking job through HermesActivity's own views against the stub
 * server. Each test seeds state first, either by adding a placeholder item to local storage or by
 * posting to the stub's admin endpoints. It then starts the activity through the base class and
 * acts by clicking views or calling a callback directly. Finally it polls with await until
 * storage, the server or the view tree shows the result. The helpers track, list, showTab,
 * openDetails and swipe are shared by the tests, and each one idles the main looper before it
 * returns.
 */
package de.dallera.app;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import de.dallera.app.capture.CaptureActivity;
import de.dallera.app.fragments.tracking.TrackingDetailFragment;
import de.dallera.app.models.ShipmentDirection;
import de.dallera.app.models.TrackingItem;
import de.dallera.app.services.TrackingURLIntentHandler;

import static de.dallera.app.Harness.await;
import static de.dallera.app.Harness.get;
import static de.dallera.app.Harness.http;
import static de.dallera.app.Harness.idle;
import static de.dallera.app.Harness.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shipment-tracking jobs, each from the tracking screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest extends TrackingTestBase {

    /**
     * Taps the floating button, then the manual-input choice, types the id and taps search. The
     * base click idles the looper after each tap, so the search field is set only after the first
     * two taps have been handled.
     */
    private static void track(HermesActivity activity, String typed) {
        click(activity.getWindow().getDecorView(), R.id.fabBtn);
        click(activity.getWindow().getDecorView(), R.id.btnInput);
        ((EditText) activity.findViewById(R.id.searchTrackingId)).setText(typed);
        click(activity.getWindow().getDecorView(), R.id.btnSearch);
    }

    /**
     * The list is looked up again on each call, so every poll reads the view tree as it is at that
     * moment.
     */
    private static RecyclerView list(HermesActivity activity) {
        return activity.findViewById(R.id.shipmentList);
    }

    @Test
    public void trackByNumberAddsTheShipmentAndAnUnknownIdShowsTheServersMessage() {
        HermesActivity activity = start();
        track(activity, "1234567890123456789");
        // The 19 typed digits are looked up under an id with a leading "H", so the test expects
        // the app to store this input with that prefix.
        TrackingItem item = await(() -> storage().findTrackingItemById("H1234567890123456789"));
        assertEquals("Neue Schuhe", item.getName());
        await(() -> texts(activity.getWindow().getDecorView()).contains("Neue Schuhe"));

        // Eleven digits is the lowest length the id check allows, so the request reaches the
        // server and the screen shows the server's no-information message.
        track(activity, "11111111111");
        await(() -> "Zu dieser Sendungsnummer liegen uns noch keine Informationen vor.".equals(latestDialogMessage()));
        // Even though the server knows nothing about it, the unknown id is still expected to be
        // kept in local storage.
        assertTrue(storage().findTrackingItemById("11111111111") != null);
    }

    @Test
    public void listSyncsStoredShipmentsOnResumeIntoTheSentTabWithAnUpdateBadge() {
        // The placeholder is added before the activity starts, so the sync that runs on resume
        // picks it up.
        storage().addPlaceHolderTrackingItem("12345678901234");
        HermesActivity activity = start();
        TrackingItem item = await(() -> {
            TrackingItem stored = storage().findTrackingItemById("12345678901234");
            // Returning null keeps await polling until the sync has switched the item's direction
            // to FROM_ME.
            return stored.getShipmentDirection() == ShipmentDirection.FROM_ME ? stored : null;
        });
        assertEquals("Erika Mustermann", item.getName()); // sent shipments are named after their receiver
        TabLayout tabs = activity.findViewById(R.id.tabFilter);
        TextView badge = tabs.getTabAt(0).getCustomView().findViewById(R.id.tabBadgeCounter);
        await(() -> badge.getVisibility() == View.VISIBLE);
        // One changed shipment gives the badge text "1 Update".
        assertEquals("1 Update", badge.getText().toString());
        showTab(activity, 0);
        await(() -> texts(list(activity)).contains("Erika Mustermann"));
    }

    /**
     * Selects a tab the way a tap does, through the container inside the tab's custom view, and
     * then idles the looper so the list has been refilled before the caller reads it.
     */
    private static void showTab(HermesActivity activity, int index) {
        ((TabLayout) activity.findViewById(R.id.tabFilter)).getTabAt(index).getCustomView().findViewById(R.id.tabContainer).performClick();
        idle();
    }

    private static TrackingDetailFragment openDetails(HermesActivity activity, int tab) {
        showTab(activity, tab);
        // The shipment row is read at adapter position 1, not 0. With one shipment the adapter
        // reports 3 items, as the swipe test checks, so other rows share the list.
        await(() -> list(activity).findViewHolderForAdapterPosition(1) != null);
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Waits until the fragment in the content container is a resumed TrackingDetailFragment,
        // so callers can use requireView and its menu handlers at once.
        return await(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
            return f instanceof TrackingDetailFragment && f.isResumed() ? (TrackingDetailFragment) f : null;
        });
    }

    @Test
    public void detailsShowNameIdForecastStatesAndHistoryCopyTheIdAndShareTheOpenableLink() {
        storage().addPlaceHolderTrackingItem("12345678901234");
        HermesActivity activity = start();
        await(() -> "Erika Mustermann".equals(storage().findTrackingItemById("12345678901234").getName()));
        TrackingDetailFragment details = openDetails(activity, 0);
        View view = details.requireView();
        // The forecast is expected as the day and month 2 × 86,400,000 ms = 48 hours from now,
        // formatted in the default time zone and locale.
        String forecast = new java.text.SimpleDateFormat("dd.MM").format(new java.util.Date(System.currentTimeMillis() + 2 * 86_400_000L));
        await(() -> texts(view).containsAll(java.util.Arrays.asList("Erika Mustermann", "12345678901234", forecast)));
        // Only the second state marker is expected to be done; the third is expected not to be
        // visible.
        assertEquals(View.VISIBLE, view.findViewById(R.id.state2Done).getVisibility());
        assertTrue(view.findViewById(R.id.state3Done).getVisibility() != View.VISIBLE);

        // A tap on the shipment id is expected to copy the bare id to the clipboard.
        click(view, R.id.shipmentId);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12345678901234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ((RecyclerView) view.findViewById(R.id.recyclerView)).scrollToPosition(7);
        // RecyclerView binds only the rows on screen, so the older history entry shows up in the
        // text only after the scroll.
        await(() -> texts(view).contains("Die Sendung wurde im Paketshop abgegeben."));

        // The share handler is called with a fake menu item, so no menu has to be inflated.
        details.onOptionsItemSelected(new RoboMenuItem(R.id.menuShareItem));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started activity is a chooser, and the actual share intent travels inside its
        // EXTRA_INTENT. That inner intent's text has to hold the tracking link with the id as its
        // TrackID parameter.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://tracking.parcelo.example/?TrackID=12345678901234"));
    }

    private static void signInWithAShipmentOnTheServerList() throws Exception {
        // Seeds the server list with an incoming matched shipment for partner 1000001, created
        // today in the dd.MM.yyyy pattern. It then signs that user in, so the app's list sync
        // brings the shipment in.
        post("/admin/shipments", "{\"shipmentId\":\"55555666667777788888\",\"type\":\"IN_MATCHED\",\"description\":\"Paket\","
                + "\"creationDate\":\"" + new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date()) + "\",\"lastStatusId\":1,\"user\":\"1000001\"}");
        signIn();
    }

    @Test
    public void renameWhenSignedInSendsTheDescription() throws Exception {
        signInWithAShipmentOnTheServerList();
        HermesActivity activity = start();
        await(() -> storage().findTrackingItemById("55555666667777788888"));
        // Tab 1 is where this incoming shipment is opened from.
        TrackingDetailFragment details = openDetails(activity, 1);
        details.onOptionsItemSelected(new RoboMenuItem(R.id.menuRenameItem));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editDialogTrackingName)).setText("Bücher's");
        // Confirms the rename dialog the way a user does, through its positive button.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Bücher's".equals(storage().findTrackingItemById("55555666667777788888").getName()));
        // Local storage keeps the typed straight apostrophe, but the server's copy of the
        // description is expected to hold the typographic ’ instead.
        assertTrue(get("/api/v2/shipments/?id=55555666667777788888").contains("Bücher’s"));
    }

    @Test
    public void swipeDeleteWhenSignedInDeletesOnTheServerAndAFailedDeleteBringsTheRowBack() throws Exception {
        signInWithAShipmentOnTheServerList();
        HermesActivity activity = start();
        await(() -> list(activity).findViewHolderForAdapterPosition(1) != null);
        // With the stub's outage switched on, the first delete request fails.
        post("/admin/outage", "{\"down\":true}");
        swipe(activity);
        await(() -> latestDialogMessage() != null);
        // After that failed delete, the row is back and the adapter again counts 3 items.
        assertEquals(3, list(activity).getAdapter().getItemCount());
        post("/admin/outage", "{\"down\":false}");
        swipe(activity);
        await(() -> storage().findTrackingItemById("55555666667777788888") == null);
        // "[]" means the signed-in user's server list is empty after the second swipe.
        assertEquals("[]", http("GET", "/api/v2/shipments", null, token()));
    }

    @Test
    public void swipeDeleteWithAnExpiredAccessTokenDeletesWithTheRefreshedOne() throws Exception {
        signInWithAShipmentOnTheServerList();
        HermesActivity activity = start();
        await(() -> list(activity).findViewHolderForAdapterPosition(1) != null);
        // Expiring the partner's access token on the stub makes the next request need a refreshed
        // token. The delete still succeeds, and token() then reads the refreshed token from
        // LoginService for the check.
        post("/admin/users/expire", "{\"partnerId\":\"1000001\"}");
        swipe(activity);
        await(() -> storage().findTrackingItemById("55555666667777788888") == null);
        assertEquals("[]", http("GET", "/api/v2/shipments", null, token()));
    }

    /** Swipes the first row through the list's ItemTouchHelper callback (a touch drag is not simulated). */
    private static void swipe(HermesActivity activity) throws Exception {
        // The row at position 1 is the shipment that gets swiped.
        RecyclerView.ViewHolder row = await(() -> list(activity).findViewHolderForAdapterPosition(1));
        // ItemTouchHelper attaches to the list as an item decoration, so the loop searches the
        // decorations for it. It reads the private mCallback field by reflection and calls
        // onSwiped with LEFT. If no helper is attached, nothing is swiped and the caller's await
        // fails.
        for (int i = 0; i < list(activity).getItemDecorationCount(); i++) {
            if (list(activity).getItemDecorationAt(i) instanceof ItemTouchHelper) {
                java.lang.reflect.Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(list(activity).getItemDecorationAt(i))).onSwiped(row, ItemTouchHelper.LEFT);
            }
        }
        idle();
    }

    @Test
    public void longPressOnATabMarksAllUpdatesRead() {
        storage().addPlaceHolderTrackingItem("12345678901234");
        HermesActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tabFilter);
        TextView badge = tabs.getTabAt(0).getCustomView().findViewById(R.id.tabBadgeCounter);
        await(() -> badge.getVisibility() == View.VISIBLE);
        // A long press on the tab container opens the mark-all-read dialog.
        tabs.getTabAt(0).getCustomView().findViewById(R.id.tabContainer).performLongClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.readAllCheckBtn)).setChecked(true);
        dialog.findViewById(R.id.okBtn).performClick();
        idle();
        // With the read-all box checked, OK is expected to clear every update in storage and to
        // hide the badge.
        assertEquals(0, storage().countOfUpdates(storage().getTrackingItems()));
        await(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void trackingLinkOpensTheShipmentThroughTheIntentHandler() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracking.parcelo.example/?TrackID=H1234567890123456789"));
        HermesActivity activity = Robolectric.buildActivity(HermesActivity.class, link).setup().get();
        // The activity does not open the link itself. It starts TrackingURLIntentHandler, which
        // the test takes from the started-services queue.
        Intent handler = shadowOf(activity).getNextStartedService();
        assertEquals(TrackingURLIntentHandler.class.getName(), handler.getComponent().getClassName());
        // Robolectric does not run started services, so the test builds the IntentService and
        // feeds it the intent with startId 1.
        Robolectric.buildIntentService(TrackingURLIntentHandler.class, handler).create().get().onStartCommand(handler, 0, 1);
        await(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
            // The detail fragment may sit in the content container directly or as a child of the
            // fragment there, so both cases are accepted.
            return f instanceof TrackingDetailFragment || (f != null && f.getChildFragmentManager().getFragments().stream().anyMatch(c -> c instanceof TrackingDetailFragment));
        });
        assertEquals("Neue Schuhe", storage().findTrackingItemById("H1234567890123456789").getName());
    }

    @Test
    public void scanningACodeFromTheTrackingScreenTracksItsShipment() {
        // Grants the camera feature and the camera permission, so the scan button goes on to the
        // capture screen.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        HermesActivity activity = start();
        click(activity.getWindow().getDecorView(), R.id.fabBtn);
        click(activity.getWindow().getDecorView(), R.id.btnScan);
        ShadowActivity.IntentForResult scan;
        // Pops started-for-result intents until it reaches the CaptureActivity one.
        do {
            scan = shadowOf(activity).getNextStartedActivityForResult(); // the splash screen of the first start comes first
        } while (!CaptureActivity.class.getName().equals(scan.intent.getComponent().getClassName()));
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // the window hands the preview its surface, then a Code 128 label is held in front of the camera
        SurfaceView surface = (SurfaceView) ((ViewGroup) capture.findViewById(R.id.cameraPreview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Robolectric's fake surface holder does not announce its surface by itself, so each
        // registered callback gets surfaceCreated by hand and the camera preview can start.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Hands the running detector a decoded value; capture is expected to finish at once with a
        // result.
        CameraSource.showCode(1, "12345678901234");
        assertTrue(capture.isFinishing());
        // Robolectric does not pass results between activities, so the capture result is given to
        // the tracking screen by hand.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        TrackingItem item = await(() -> storage().findTrackingItemById("12345678901234"));
        await(() -> texts(list(activity)).contains(item.getName()));
    }
}
