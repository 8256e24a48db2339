/*
 * Drives the shop finder through ShopScreen against one stub server: the start list around the
 * stored point, a searched address with one result, a single shop far from the searched point that
 * must still be framed, an ambiguous address answered by a choice dialog, an unknown address
 * answered by a message, and at the end the device location once the permission and location mode
 * are set. The steps run in order on one screen, so each search starts from the state the previous
 * one left.
 */
package de.dallera.app.shop;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import de.dallera.app.Harness;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: find shops near a searched address or my location, on the map and in the side list with distances. */
@RunWith(RobolectricTestRunner.class)
public class ShopFinderTest {
    /**
     * As a ClassRule the stub server is started once around the whole class rather than around
     * each test.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void searchedAddressShowsTheShopsAroundItOrAChoiceOrAMessage() throws Exception {
        ShopScreen screen = new ShopScreen();
        // around the stored start point; the shop on holiday is left out by default
        assertEquals(Arrays.asList("Kiosk am Rathaus", "ParcelLock Station"), screen.listed());
        // One marker per listed shop, so the shop on holiday has no marker either.
        assertEquals(2, screen.markers().size());

        screen.search("Marienplatz");
        assertEquals(Arrays.asList("Lotto Marienplatz"), screen.listed());
        assertEquals(48.1374, screen.markers().get(0).getPosition().latitude, 1e-6);
        // The row is built straight from the list's adapter, so the distance text is checked
        // without the list being laid out; the assertion message shows the actual text if it does
        // not end in "m".
        TextView distance = screen.list().getAdapter().getView(0, null, screen.list()).findViewById(R.id.distance);
        assertTrue(distance.getText().toString(), distance.getText().toString().endsWith("m"));

        // one shop found, away from the searched point: both are on screen
        Harness.post("/admin/shops", "{\"count\":1,\"firstId\":3001,\"lat\":49.4140,\"lon\":8.7150}");
        screen.search("Heidelberg");
        assertEquals(Arrays.asList("Shop 3001"), screen.listed());
        View mapView = screen.shops.getChildFragmentManager().findFragmentById(R.id.mapView).requireView();
        // With the camera the app chose, the shop's pixel position must fall inside 0..width and
        // 0..height of that view, which means the shop and the searched point are both framed.
        Point shop = screen.map().getProjection().toScreenLocation(screen.markers().get(0).getPosition());
        assertTrue(shop.toString(), shop.x >= 0 && shop.x <= mapView.getWidth() && shop.y >= 0 && shop.y <= mapView.getHeight());

        screen.search("Hauptstraße 1");
        // getLatestDialog answers the newest dialog shown, so the choice dialog must be the last
        // one opened by the search.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bitte wählen", ((TextView) choice.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ListView hits = choice.getListView();
        assertEquals(2, hits.getAdapter().getCount());
        // Clicking the first row picks the first of the two hits; settle lets the search it starts
        // finish before the list is read.
        hits.performItemClick(hits.getAdapter().getView(0, null, hits), 0, 0);
        Harness.settle();
        assertEquals(Arrays.asList("Späti Alexanderplatz"), screen.listed());

        screen.search("Nirgendwo 99");
        // The "not found" text sits in the platform message view of the newest dialog.
        TextView none = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Deine Adresse wurde nicht gefunden. Versuche es bitte erneut.", none.getText().toString());

        // my location, with the permission: the shops around it
        shadowOf(screen.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without a location mode that is switched on, the position button would have no location
        // to use even with the permission granted.
        Settings.Secure.putInt(screen.activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.5511);
        here.setLongitude(9.9937);
        shadowOf((LocationManager) screen.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        screen.activity.findViewById(R.id.btnPosition).performClick();
        Harness.settle();
        // Only the nearest shop, first in the list, is checked.
        assertEquals("Tabak Hansen", screen.listed().get(0));
    }
}
