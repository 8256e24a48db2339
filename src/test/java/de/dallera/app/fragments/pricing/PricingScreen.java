/*
 * Test helper that starts the main activity, opens pricing through the drawer entry tagged for it,
 * and waits until the country list has loaded. Each user action idles the main looper so the
 * screen has reacted before the test reads views. Views are looked up by id on the activity each
 * time, so they reflect fragment changes such as the details screen replacing the calculator.
 */
package de.dallera.app.fragments.pricing;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.dallera.app.HermesActivity;
import de.dallera.app.R;
import de.dallera.app.widgets.rangebar.RangeBar;

import static de.dallera.app.Harness.await;
import static de.dallera.app.Harness.idle;

/** Test support: the app's main activity with the pricing screen opened from the drawer, and the user's moves on it. */
final class PricingScreen {
    /**
     * The controller is kept so tests can drive lifecycle steps such as pause and resume.
     */
    final ActivityController<HermesActivity> controller;
    final HermesActivity activity;

    PricingScreen() {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(HermesActivity.class).setup();
        activity = controller.get();
        idle();
        activity.getWindow().getDecorView().findViewWithTag("pricing2").performClick();
        // A count above one shows that the server's countries have arrived in addition to what the
        // spinner held before.
        await(() -> view(R.id.targetCountries) != null && ((Spinner) view(R.id.targetCountries)).getCount() > 1);
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void tap(int id) {
        view(id).performClick();
        idle();
    }

    void country(String code) {
        Spinner spinner = (Spinner) view(R.id.targetCountries);
        // The loop selects a matching item; if no code matches, the selection stays as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (code.equals(((de.dallera.app.models.TargetCountryItem) spinner.getItemAtPosition(i)).getCountryCode())) {
                spinner.setSelection(i);
            }
        }
        idle();
    }

    /** Picks each side and drags the bar to its value, as the user does. */
    void sides(int length, int width, int height) {
        side(R.id.packageLengthButton, length);
        side(R.id.packageWidthButton, width);
        side(R.id.packageHeightButton, height);
    }

    private void side(int button, int value) {
        tap(button);
        ((RangeBar) view(R.id.parcelClassRangeBar)).setSeekPinByIndex(value - 1);
        idle();
    }

    boolean canCalculate() {
        return ((Button) view(R.id.buttonCalculate)).isEnabled();
    }

    /** Taps "calculate" and waits for the price details. */
    void calculate() {
        tap(R.id.buttonCalculate);
        await(() -> view(R.id.pricingDetailParcelClass) != null && text(R.id.pricingDetailParcelClass).length() > 0);
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog shown yet this returns an empty string, so callers can use contains or
        // startsWith without a null check.
        return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
