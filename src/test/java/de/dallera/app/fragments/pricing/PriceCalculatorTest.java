/*
 * Tests the price calculator. The country list and country info come from the stub server.
 * Measured sides pick the parcel class. After a lifecycle round trip, the chosen country must
 * still be selected.
 */
package de.dallera.app.fragments.pricing;

import android.widget.Spinner;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dallera.app.Harness;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;
import de.dallera.app.models.TargetCountryItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job: calculate a price from measurements and a destination country (countries and their info from the server). */
@RunWith(RobolectricTestRunner.class)
public class PriceCalculatorTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void measuredParcelToFranceGetsItsClassAndPrice() {
        PricingScreen screen = new PricingScreen();

        // The info dialog is filled from the server, so the test waits until its message contains
        // a country name from the server data.
        screen.tap(R.id.targetCountriesInfoButton);
        Harness.await(() -> PricingScreen.dialogMessage().contains("Niederlande"));

        screen.country("FRA");
        // Picking France changes the label of the smallest class button.
        assertEquals("XS", screen.text(R.id.buttonHp));
        // Sides of 40, 30 and 20 cm select class M on their own, without a tap on a class button.
        screen.sides(40, 30, 20);
        assertTrue(screen.view(R.id.buttonM).isSelected());
        assertTrue(screen.canCalculate());

        screen.calculate();
        assertEquals("M", screen.text(R.id.pricingDetailParcelClass));
        assertEquals("Zielland: Frankreich", screen.text(R.id.pricingDetailTargetCountry));
        // The mobile price is formatted with a decimal comma and a trailing euro sign.
        assertEquals("16,49 €", screen.text(R.id.pricingDetailMobilePrice));
    }

    @Test
    public void chosenCountryStaysWhenTheAppComesBack() {
        PricingScreen screen = new PricingScreen();
        screen.country("FRA");

        // Pausing and resuming through the controller simulates the app going to the background
        // and coming back.
        screen.controller.pause().stop().start().resume();
        Spinner spinner = (Spinner) screen.view(R.id.targetCountries);
        // The spinner is disabled while countries reload, so the selection is read only once it is
        // enabled again.
        Harness.await(spinner::isEnabled);
        assertEquals("FRA", ((TargetCountryItem) spinner.getSelectedItem()).getCountryCode());
        assertEquals("XS", screen.text(R.id.buttonHp));
    }
}
