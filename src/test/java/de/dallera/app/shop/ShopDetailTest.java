/*
 * Opens the shop finder with the holiday flag set and pans next to the shop at latitude 53.68. It
 * taps that shop's marker by dispatching a touch at the marker's projected screen point. It then
 * checks the detail fragment's texts, its seven opening-hours rows, its nested map and its photo.
 * The phone, route, share and add-contact buttons must each start the expected intent. Going back,
 * the map must still show the shop, and panning elsewhere must list a different shop first.
 */
package de.dallera.app.shop;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import de.dallera.app.Harness;
import de.dallera.app.HermesApplication;
import de.dallera.app.R;
import de.dallera.app.Screens;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.shop.ShopsDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: a tapped shop's details: address, phone, contacts, route, share, photo, opening hours, holidays, small map. */
@RunWith(RobolectricTestRunner.class)
public class ShopDetailTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void tappedShopShowsItsDetailsAndActions() {
        ShopScreen screen = new ShopScreen();
        ((HermesApplication) screen.activity.getApplication()).getShopsService().setOnHoliday(true);
        screen.moveTo(53.6800, 10.0100); // beside the shop on holiday
        Marker marker = null;
        // The last marker exactly at 53.68 is kept; if none matches, marker stays null.
        for (Marker m : screen.markers()) {
            if (m.getPosition().latitude == 53.68) marker = m;
        }
        View mapView = screen.shops.getChildFragmentManager().findFragmentById(R.id.mapView).getView();
        // The marker's coordinates are projected to screen pixels, so the touch lands on it.
        Point p = screen.map().getProjection().toScreenLocation(marker.getPosition());
        // A single ACTION_UP at that point is enough to open the shop's details, as the assertions
        // after settling show.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
        Harness.settle();

        ShopsDetailFragment detail = (ShopsDetailFragment) Screens.content(screen.activity);
        View view = detail.requireView();
        assertEquals("Schreibwaren Meier", text(view, R.id.title));
        assertEquals("22846 Norderstedt", text(view, R.id.city));
        assertTrue(text(view, R.id.holidayInfoLabel).startsWith("Urlaub von "));
        // Seven rows, one per weekday, starting with Monday.
        assertEquals(7, ((ViewGroup) view.findViewById(R.id.openHours)).getChildCount());
        assertEquals("Montag:", text(((ViewGroup) view.findViewById(R.id.openHours)).getChildAt(0), R.id.weekday));
        assertEquals("09:00-18:00", text(((ViewGroup) view.findViewById(R.id.openHours)).getChildAt(0), R.id.morning));
        assertTrue(detail.getChildFragmentManager().findFragmentById(R.id.mapDetail) != null);
        // the photo: Picasso hands its results over in batches after 200 ms of the (paused) clock
        for (int i = 0; i < 5 && view.findViewById(R.id.shopImageContainer).getVisibility() != View.VISIBLE; i++) {
            // Each round moves the clock 300 ms, past the 200 ms batch delay; at most 5 rounds
            // give 1.5 s in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Harness.settle();
        }
        assertEquals(View.VISIBLE, view.findViewById(R.id.shopImageContainer).getVisibility());

        ShadowActivity shadow = shadowOf(screen.activity);
        view.findViewById(R.id.phone).performClick();
        // The space in the number comes back encoded as %20 in the Uri, so it is turned back into
        // a space before comparing.
        assertEquals("tel:040 5230002", shadow.getNextStartedActivity().getData().toString().replace("%20", " "));
        view.findViewById(R.id.btnRoute).performClick();
        assertTrue(shadow.getNextStartedActivity().getData().toString().contains("daddr="));
        view.findViewById(R.id.btnShare).performClick();
        // The share goes through a chooser, so the real share intent sits in the chooser's
        // EXTRA_INTENT.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("shopid=1002"));
        // Contacts permission is granted before the tap, so the add-contact action starts its
        // insert intent.
        shadowOf(screen.activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        view.findViewById(R.id.btnAddContact).performClick();
        Intent contact = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Schreibwaren Meier", contact.getStringExtra("name"));

        // Back: the finder's shops are on the map shown, which loads the shops as it is panned
        screen.activity.getSupportFragmentManager().popBackStackImmediate();
        Harness.settle();
        // After going back, the finder's map still shows the shop at 53.68.
        assertTrue(screen.markers().stream().anyMatch(m -> m.getPosition().latitude == 53.68));
        screen.moveTo(53.5511, 9.9937);
        // A pan to a different area reloads the shops and lists a different one first.
        assertEquals("Tabak Hansen", screen.listed().get(0));
    }

    /**
     * Reads the text of the TextView with the given id under parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
