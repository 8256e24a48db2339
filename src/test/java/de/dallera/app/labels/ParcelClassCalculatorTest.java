/*
 * Opens the parcel class calculator from the wizard before each test, sets the three sides and
 * checks the error line and the calculate button. measure sets length, width and height in that
 * order through side. error reads the error line back.
 */
package de.dallera.app.labels;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dallera.app.Harness;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.parcellabel.steps.ParcelClassFragment;
import de.dallera.app.fragments.parcellabel.steps.substeps.ParcelClassCalculatorFragment;
import de.dallera.app.widgets.rangebar.RangeBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The wizard's parcel class step measures the parcel; then the calculator's rules on the sides. */
@RunWith(RobolectricTestRunner.class)
public class ParcelClassCalculatorTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();
    private LabelApp app;

    /**
     * Each test posts /admin/reset and starts a new LabelApp. It fails early unless the class step
     * and then the calculator end up on top.
     */
    @Before
    public void openCalculator() throws Exception {
        Harness.post("/admin/reset", null);
        app = new LabelApp();
        app.startWizard();
        assertTrue(app.top() instanceof ParcelClassFragment);
        app.tap(R.id.calculate);
        assertTrue(app.top() instanceof ParcelClassCalculatorFragment);
    }

    private void measure(int length, int width, int height) {
        side(R.id.packageLengthButton, length);
        side(R.id.packageWidthButton, width);
        side(R.id.packageHeightButton, height);
    }

    private void side(int button, int cm) {
        app.tap(button);
        ((RangeBar) app.find(R.id.parcelClassRangeBar)).setSeekPinByIndex(cm - 1);
        Harness.idle();
    }

    private String error() {
        TextView error = app.find(R.id.errorText);
        // Returns null while the error line is hidden, so null means no error is shown, whatever
        // text the view still holds.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void measuredParcelGoesBackToTheParcelClassStep() {
        measure(40, 30, 20);
        assertEquals(null, error());
        app.tap(R.id.buttonCalculate);
        assertTrue(app.top() instanceof ParcelClassFragment);
    }

    @Test
    public void classesAboveLargeArePickupOnly() {
        measure(100, 60, 60);
        assertEquals(app.activity.getString(R.string.message_error_pricing_pickup_only), error());
        assertFalse(app.find(R.id.buttonCalculate).isEnabled());
        assertEquals(View.VISIBLE, app.find(R.id.parcelErrorInfoButton).getVisibility());
    }

    @Test
    public void longestPlusShortestSideOver200IsRefused() {
        // 160 + 50 gives 210, above the 200 named in the test.
        measure(160, 60, 50);
        assertEquals(app.activity.getString(R.string.message_error_pricing_invalid_class), error());
        assertFalse(app.find(R.id.buttonCalculate).isEnabled());
    }
}
