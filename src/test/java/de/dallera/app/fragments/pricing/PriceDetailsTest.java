/*
 * Tests the price-details screen for class M to Germany. It checks the three extra price lines in
 * their fixed order and the weight limit behind the pickup info button. It checks that the
 * bulky-goods dialog uses the built-in text when the server sends null and the server's text
 * otherwise. It checks that the price-list button opens the PDF link with ACTION_VIEW.
 */
package de.dallera.app.fragments.pricing;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dallera.app.Harness;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: price details of a class (shop, online, pickup, shop-to-shop with weight limits), bulky goods info and the price list. */
@RunWith(RobolectricTestRunner.class)
public class PriceDetailsTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void classMToGermanyShowsEveryPriceBulkyGoodsAndThePriceList() throws Exception {
        PricingScreen screen = new PricingScreen();
        screen.tap(R.id.buttonM);
        screen.calculate();

        assertEquals("6,20 €", screen.text(R.id.pricingDetailMobilePrice));
        ViewGroup lines = (ViewGroup) screen.view(R.id.pricingDetailPricesContainer);
        // Exactly three lines are expected: shop, shop-to-shop and pickup, each with a title and a
        // price view.
        assertEquals(3, lines.getChildCount());
        String[][] expected = {{"Im PaketShop", "6,75 €"}, {"PaketShop zu PaketShop", "5,99 €"}, {"Abholung", "8,19 €"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], ((TextView) lines.getChildAt(i).findViewById(R.id.pricingItemTitle)).getText().toString());
            assertEquals(expected[i][1], ((TextView) lines.getChildAt(i).findViewById(R.id.pricingItemPrice)).getText().toString());
        }
        // The pickup line is the third child, and its info dialog ends with the maximum weight on
        // a new line.
        lines.getChildAt(2).findViewById(R.id.pricingItemInfoButton).performClick();
        assertTrue(PricingScreen.dialogMessage().endsWith("\nMaximalgewicht: 31,5 kg."));

        // Setting the bulky-goods information to null on the server makes the app fall back to its
        // own text.
        Harness.post("/admin/pricing/information", "{\"BULKYGOODS\":null}");
        screen.tap(R.id.pricingDetailBulkGoodInfoButton);
        Harness.await(() -> PricingScreen.dialogMessage().startsWith("Pakete mit besonderer Form"));
        // With a value present, the dialog shows the server's text unchanged.
        Harness.post("/admin/pricing/information", "{\"BULKYGOODS\":{\"bulkyGoods\":\"Sperrgut vom Server\"}}");
        screen.tap(R.id.pricingDetailBulkGoodInfoButton);
        Harness.await(() -> PricingScreen.dialogMessage().equals("Sperrgut vom Server"));

        screen.tap(R.id.pricingDetailPriceListInfoButton);
        // peekNextStartedActivity leaves the intent in the queue, so the later
        // getNextStartedActivity still returns it.
        Harness.await(() -> shadowOf(screen.activity).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(screen.activity).peekNextStartedActivity().getAction()));
        assertEquals("http://127.0.0.1:8787/web/preise.pdf", shadowOf(screen.activity).getNextStartedActivity().getDataString());
    }
}
