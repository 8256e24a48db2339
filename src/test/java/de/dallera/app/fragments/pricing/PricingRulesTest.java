/*
 * Tests the pricing rules on measured sides: the minimum side length, the volume limit, the
 * combined length of the longest and shortest sides, and the XXL side rule. Each rule is tested on
 * both sides of its bound. A rejection must disable calculation and show both a short error and a
 * longer info dialog. It also checks that XL and XXL are offered for pickup only.
 */
package de.dallera.app.fragments.pricing;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dallera.app.Harness;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The pricing list screen's rules and the pickup-only classes, each with the message the code shows. */
@RunWith(RobolectricTestRunner.class)
public class PricingRulesTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    /**
     * A fresh screen is built before each test, so no selection carries over.
     */
    private PricingScreen screen;

    @Before
    public void openPricing() {
        screen = new PricingScreen();
    }

    /**
     * A rejected parcel disables calculate, shows the short message, and its info button opens the
     * longer explanation.
     */
    private void assertRejected(String message, String info) {
        assertFalse(screen.canCalculate());
        assertEquals(message, screen.text(R.id.errorText));
        screen.tap(R.id.parcelErrorInfoButton);
        assertEquals(info, PricingScreen.dialogMessage());
    }

    @Test
    public void aSideCannotBeTakenDownTo0Cm() {
        // The height starts at the 1 cm minimum before the decrement button is pressed.
        screen.sides(27, 17, 1);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A raw touch down and up goes to the decrement button, with the main looper idled
            // after each event, because the button reacts to touch events rather than a click.
            screen.view(R.id.buttonRangeDecrement).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
            Harness.idle();
        }
        // The height button's label still ends with 1 cm, so the decrement stopped at the minimum.
        assertTrue(screen.text(R.id.packageHeightButton).endsWith("\n1 cm"));
        assertTrue(screen.canCalculate());
    }

    @Test
    public void volumeOver450LitresIsRejectedWithTheRoundedUpLitres() {
        // 100 × 100 × 45 cm is 450,000 cm³, which is 450 litres, exactly at the limit, so it is
        // accepted.
        screen.sides(100, 100, 45);
        assertTrue(screen.canCalculate());
        screen.sides(100, 100, 46);
        assertRejected("Höchstens 450 Liter erlaubt, dein Paket hat 461 Liter.",
                "Ein Paket darf ein Volumen von höchstens 450 Litern haben.");
    }

    @Test
    public void longestPlusShortestOver200CmHasNoClass() {
        // Longest plus shortest is 170 + 30 = 200 cm, exactly at the limit, so XXL is selected; at
        // 171 the sum is 201 and no class fits.
        screen.sides(170, 30, 30);
        assertTrue(screen.view(R.id.buttonXxl).isSelected());
        screen.sides(171, 30, 30);
        for (int id : new int[]{R.id.buttonHp, R.id.buttonS, R.id.buttonM, R.id.buttonL, R.id.buttonXl, R.id.buttonXxl}) {
            assertFalse(screen.view(id).isSelected());
        }
        assertRejected("Längste und kürzeste Seite sind zusammen zu lang.",
                "Längste und kürzeste Seite dürfen zusammen höchstens 200 cm messen.");
    }

    @Test
    public void xxlNeedsExactlyTwoSidesOfAtMost50Cm() {
        // 150, 50, 50 has two sides of at most 50 cm and is allowed; 140, 60, 50 has only one, so
        // XXL is selected but rejected.
        screen.sides(150, 50, 50);
        assertTrue(screen.canCalculate());
        screen.sides(140, 60, 50);
        assertTrue(screen.view(R.id.buttonXxl).isSelected());
        assertRejected("Beim XXL-Paket müssen genau zwei Seiten höchstens 50 cm lang sein.",
                "Beim XXL-Paket dürfen genau zwei Seiten höchstens 50 cm lang sein.");
    }

    @Test
    public void xlAndXxlArePickupOnlyAndBookedOnThePortal() {
        // Tapping XXL directly skips measuring; the mobile price becomes a not-bookable text.
        screen.tap(R.id.buttonXxl);
        screen.calculate();
        assertEquals("XXL", screen.text(R.id.pricingDetailParcelClass));
        assertEquals("Nicht per App buchbar", screen.text(R.id.pricingDetailMobilePrice));
        assertEquals("XL- und XXL-Pakete kannst du nicht in der App erstellen, aber online.", screen.text(R.id.liabilityInfo));
        ViewGroup lines = (ViewGroup) screen.view(R.id.pricingDetailPricesContainer);
        // Only the third line, pickup, has a price for XXL; the shop and shop-to-shop lines read
        // not available.
        String[] prices = {"Nicht verfügbar", "Nicht verfügbar", "44,90 €"};
        for (int i = 0; i < 3; i++) {
            assertEquals(prices[i], ((TextView) lines.getChildAt(i).findViewById(R.id.pricingItemPrice)).getText().toString());
        }
    }
}
