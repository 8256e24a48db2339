/*
 * Takes the label wizard to the payment step, or on to the summary with PayPal chosen. It checks
 * three cases: ordering with no nonce, ordering with a PayPal nonce passed in directly, and PayPal
 * switched off through Firestore. toPayPalSummary is the shared path for the first two cases.
 * payPalRow fetches the PayPal entry of the payment type list.
 */
package de.dallera.app.labels;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import de.dallera.app.Harness;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;
import de.dallera.app.TrackingTestBase;
import de.dallera.app.fragments.parcellabel.steps.CreatedLabelFragment;
import de.dallera.app.fragments.parcellabel.steps.PaymentTypeFragment;
import de.dallera.app.fragments.parcellabel.steps.SummaryFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Paying a label with PayPal (Braintree, whose server cannot be reached here) and the PayPal switch. */
@RunWith(RobolectricTestRunner.class)
public class PayPalTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    private static final String LABELS = "/admin/labels";

    /** The payment step's PayPal row. */
    private static View payPalRow(LabelApp app) {
        ListView types = app.find(R.id.deliveryItemList);
        // Passing null as the recycled view makes the adapter build a new row for position 1. That
        // row is not the one on screen, so clicks on it work only through listeners the adapter
        // sets in getView.
        return types.getAdapter().getView(1, null, types);
    }

    /** The wizard with PayPal chosen, on to the summary with the terms accepted. */
    private static LabelApp toPayPalSummary() throws Exception {
        Harness.post("/admin/reset", null);
        LabelApp app = new LabelApp();
        app.toPaymentStep();
        app.click(payPalRow(app));
        app.type(R.id.email, "erika@example.de");
        app.tap(R.id.nextButton);
        Harness.await(() -> app.top() instanceof SummaryFragment);
        // The terms box is ticked only once the summary is on top, so both callers get a summary
        // that is ready to order.
        app.tap(R.id.disclaimerCheckbox);
        return app;
    }

    @Test
    public void failedPaymentLeavesTheLabelUnorderedAndGoesBackToThePaymentStepWithTheError() throws Exception {
        LabelApp app = toPayPalSummary();
        app.tap(R.id.nextButton);
        Harness.await(() -> app.top() instanceof PaymentTypeFragment);
        // The test expects the payment step back, the error dialog, and the server's label record
        // still holding an empty created object.
        assertTrue(TrackingTestBase.latestDialogMessage().startsWith("Deine Zahlung sowie die Erstellung des Paketscheins war leider nicht erfolgreich."));
        assertTrue(Harness.get(LABELS).contains("\"created\":{}"));
    }

    @Test
    public void payPalNonceOrdersTheLabelThroughThePayPalRoute() throws Exception {
        LabelApp app = toPayPalSummary();
        ((SummaryFragment) app.top()).onPaymentMethodNonceCreated(new PayPalAccountNonce() {
            {
                mNonce = "paypal-nonce-1";
            }
        });
        Harness.await(() -> app.top() instanceof CreatedLabelFragment);
        assertTrue(Harness.get(LABELS).contains("\"paypalNonce\":\"paypal-nonce-1\""));
    }

    @Test
    public void payPalSwitchedOffCannotBeChosenAndSaysWhy() throws Exception {
        DocumentReference config = FirebaseFirestore.getInstance().collection("PayPalConfig").document("enabled");
        // The switch document is written before the LabelApp is created, so the payment step built
        // afterwards should show PayPal off.
        config.set(Map.of("prod", false, "errorMessage", "PayPal ist gerade nicht verfügbar."));
        try {
            LabelApp app = new LabelApp();
            app.toPaymentStep();
            View payPal = payPalRow(app);
            assertEquals("PayPal ist gerade nicht verfügbar.", ((TextView) payPal.findViewById(R.id.errorText)).getText().toString());
            payPal.performClick();
            assertFalse(((CheckBox) payPal.findViewById(R.id.itemCheckbox)).isChecked());
        } finally {
            // Firestore's set replaces the whole document, so the restore leaves prod true and no
            // error message for later tests.
            config.set(Map.of("prod", true));
        }
    }
}
