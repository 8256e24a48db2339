/*
 * Checks three rules of the shop search by reading the query string the stub server last received:
 * how far the camera must move from the last load before it loads again, the cap of 200 markers
 * with the oldest dropped, and the filter parameters appended to the query. Each test first resets
 * the server through its admin path, so it starts from the server's reset state while the server
 * itself runs once for the class.
 */
package de.dallera.app.shop;

import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import de.dallera.app.Harness;
import de.dallera.app.HermesApplication;
import de.dallera.app.StubServerRule;
import de.dallera.app.services.ShopsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the shop search rests on: when the map reloads, how many markers it keeps, and the filters it sends. */
@RunWith(RobolectricTestRunner.class)
public class ShopRulesTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    /**
     * Runs before each test, so shops posted in one test are cleared before the next.
     */
    @Before
    public void reset() throws Exception {
        Harness.post("/admin/reset", null);
    }

    /**
     * The query of the last shop search the server got; an unchanged value after a move means the
     * move did not load.
     */
    private static String lastQuery() throws Exception {
        return Harness.get("/admin/shops/last");
    }

    @Test
    public void onlyACameraMoveOfMoreThan150mFromTheLastLoadLoads() throws Exception {
        ShopScreen screen = new ShopScreen();
        screen.moveTo(52.5200, 13.4050);
        String loaded = lastQuery();
        // 0.0009 degrees of latitude is about 100 m (one degree is about 111 km), under the 150 m
        // limit, so no load.
        screen.moveTo(52.5209, 13.4050); // 100 m north
        assertEquals(loaded, lastQuery());
        screen.moveTo(52.5218, 13.4050); // 100 m more: 200 m from the last load, but 100 m from the last move
        // The new centre leads the query, so its prefix shows which move loaded.
        assertTrue(lastQuery(), lastQuery().startsWith("lat=52.5218&"));
        // 52.5236 - 52.5218 = 0.0018 degrees, about 200 m from the load just made, so it loads
        // again.
        screen.moveTo(52.5236, 13.4050); // 200 m
        assertTrue(lastQuery(), lastQuery().startsWith("lat=52.5236&"));
    }

    @Test
    public void theMapKeepsAtMost200MarkersAndDropsTheOldestFirst() throws Exception {
        Harness.post("/admin/shops", "{\"count\":150,\"firstId\":5000,\"lat\":53.5511,\"lon\":9.9937}");
        Harness.post("/admin/shops", "{\"count\":150,\"firstId\":6000,\"lat\":52.5200,\"lon\":13.4050}");
        ShopScreen screen = new ShopScreen();
        screen.moveTo(53.5511, 9.9937);
        // Above 150: the load around this point brings the 150 posted shops and at least one more.
        assertTrue(screen.markers().size() > 150);
        screen.moveTo(52.5200, 13.4050);
        // The second load adds 150 more, so without the cap there would be more than 300.
        assertEquals(200, screen.markers().size());
        int berlin = 0;
        for (Marker m : screen.markers()) {
            if (m.getPosition().latitude == 52.52) berlin++;
        }
        // 151 markers at exactly 52.52 are the 150 posted plus the Späti; that leaves 200 - 151 =
        // 49 from the first load, whose older markers were dropped.
        assertEquals(151, berlin); // all new ones, the Späti among them
    }

    @Test
    public void theFiltersChosenAreSentWithTheSearch() throws Exception {
        ShopScreen screen = new ShopScreen();
        // The default search already sends ignoreInHoliday=true as its last parameter.
        assertTrue(lastQuery(), lastQuery().endsWith("&ignoreInHoliday=true"));

        // The filters are set straight on the app's ShopsService, not through the filter screen;
        // onFilterChanged then starts the reload.
        ShopsService filters = ((HermesApplication) screen.activity.getApplication()).getShopsService();
        filters.setOnHoliday(true);
        filters.setAcceptsSuitcases(true);
        filters.setHasBoxes(true);
        filters.setOpenHours(2); // open in 60 minutes
        // The expected time is the clock one hour ahead as HHmm, for example 14:05 now gives
        // "1505".
        String inAnHour = new SimpleDateFormat("HHmm", Locale.GERMANY).format(new Date(System.currentTimeMillis() + 3_600_000));
        screen.shops.onFilterChanged();
        Harness.settle();
        // The parameters must follow in this order after ignoreInHoliday, which turns false once
        // shops on holiday are allowed.
        assertTrue(lastQuery(), lastQuery().endsWith("&ignoreInHoliday=false&hasBaggage=true&hasPackaging=true&openAt=" + inAnHour));
    }
}
