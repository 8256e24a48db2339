/*
 * Tests the booking button on the price details. For a pricing class and country that the app does
 * not book, it must launch an intent to the portal link. For a class that can be booked in the
 * app, it must open the label wizard with the class and country passed as fragment arguments. Both
 * cases reuse the same PricingScreen, with a back-stack pop between them.
 */
package de.dallera.app.fragments.pricing;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dallera.app.Harness;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.parcellabel.steps.DeliveryTypeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job: "create a label for this" opens the label wizard with class and country preset; "portal" opens the portal link. */
@RunWith(RobolectricTestRunner.class)
public class CreateLabelFromPriceTest {
    /**
     * Stub server shared by the class; it supplies the countries, prices and portal link.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void bookingOpensTheWizardPresetOrThePortal() {
        PricingScreen screen = new PricingScreen();
        screen.country("FRA");
        // Class L to France leads to the portal rather than the wizard, so the next started
        // activity holds the portal URL.
        screen.tap(R.id.buttonL);
        screen.calculate();
        screen.tap(R.id.pricingDetailBookingButton);
        Intent portal = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("http://127.0.0.1:8787/web/paketschein", portal.getDataString());

        // Popping the details fragment goes back to the calculator, keeping the activity for the
        // second case.
        screen.activity.getSupportFragmentManager().popBackStackImmediate();
        screen.country("DEU");
        screen.tap(R.id.buttonS);
        screen.calculate();
        screen.tap(R.id.pricingDetailBookingButton);
        // The wizard may be nested inside another fragment, so the search goes through child
        // managers.
        Harness.await(() -> find(screen.activity.getSupportFragmentManager()) != null);
        DeliveryTypeFragment wizard = find(screen.activity.getSupportFragmentManager());
        assertNotNull(wizard.getView());
        // The wizard gets the chosen class and country code as string arguments.
        assertEquals("S", wizard.requireArguments().getString("parcelClass"));
        assertEquals("DEU", wizard.requireArguments().getString("countryCode"));
    }

    /**
     * Recursive search of a fragment manager and each fragment's child managers; it returns the
     * first DeliveryTypeFragment found or null.
     */
    private static DeliveryTypeFragment find(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            DeliveryTypeFragment found = f instanceof DeliveryTypeFragment ? (DeliveryTypeFragment) f : find(f.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
