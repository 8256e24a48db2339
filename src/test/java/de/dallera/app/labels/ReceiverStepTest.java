/*
 * Opens the receiver step after an /admin/reset call before each test, then enters field values.
 * It checks the Next button, the error text of each field, and whether the wizard moves on.
 * required fills the five required fields and takes the house number and postal code as
 * parameters, so tests can pass invalid ones. The last test pastes an address and reads the labels
 * back from ParcelLabelService to see that it was stored.
 */
package de.dallera.app.labels;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dallera.app.Harness;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.parcellabel.steps.DeliveryTypeFragment;
import de.dallera.app.fragments.parcellabel.steps.ReceiverFragment;
import de.dallera.app.fragments.parcellabel.steps.SenderFragment;
import de.dallera.app.models.parcel.ParcelLabel;
import de.dallera.app.services.DI;
import de.dallera.app.services.ParcelLabelService;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The wizard's receiver step: its validation messages, and Next blocked until they pass. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverStepTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();
    private LabelApp app;

    @Before
    public void openReceiverStep() throws Exception {
        Harness.post("/admin/reset", null);
        app = new LabelApp();
        app.toReceiverStep();
        assertTrue(app.top() instanceof ReceiverFragment);
    }

    private void required(String streetNo, String postalCode) {
        app.type(R.id.lastName, "Mustermann");
        app.type(R.id.street, "Hauptstr.");
        app.type(R.id.streetNo, streetNo);
        app.type(R.id.postalCode, postalCode);
        app.type(R.id.city, "Hamburg");
    }

    @Test
    public void nextStaysBlockedUntilTheRequiredFieldsAreFilled() {
        // Next is checked disabled on the empty form and again with only the last name, so one
        // field alone must not enable it.
        assertFalse(app.find(R.id.next).isEnabled());
        app.type(R.id.lastName, "Mustermann");
        assertFalse(app.find(R.id.next).isEnabled());
        required("5", "20095");
        app.tap(R.id.next);
        Harness.await(() -> app.top() instanceof SenderFragment);
    }

    @Test
    public void houseNumberAndPostalCodeFormats() {
        // "abc" is no house number, and "2009" has four characters, one short of the five the
        // message asks for. Both errors must show while the step stays on top.
        required("abc", "2009");
        app.tap(R.id.next);
        assertEquals("Die Hausnummer ist ungültig.", app.error(R.id.errorStreetNo));
        assertEquals("Die Postleitzahl muss mindestens 5 Zeichen enthalten.", app.error(R.id.errorPostalCode));
        assertTrue(app.top() instanceof ReceiverFragment);
    }

    @Test
    public void anErrorInTheOptionalFieldsOpensThem() {
        required("5", "20095");
        // The email has no @. The test expects the optional fields to open so the error is
        // visible.
        app.type(R.id.email, "erika.example.org");
        app.tap(R.id.next);
        assertEquals(View.VISIBLE, app.find(R.id.optionalFields).getVisibility());
        assertEquals("Die E-Mail-Adresse besitzt kein @ Zeichen", app.error(R.id.errorEmail));
        assertTrue(app.top() instanceof ReceiverFragment);
    }

    @Test
    public void areaCodeAndPhoneNumberGoTogether() {
        required("5", "20095");
        // An area code without a phone number must be refused.
        app.type(R.id.phoneAreaCode, "040");
        app.tap(R.id.next);
        assertEquals(app.activity.getString(R.string.account_error_phone_no_incomplete), app.error(R.id.errorPhoneNumber));
        assertTrue(app.top() instanceof ReceiverFragment);
    }

    @Test
    public void aPastedAddressIsSavedWhenJumpingToTheDeliveryTypeStep() {
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("address", "Max Mustermann\nHauptstr. 5\n20095 Hamburg"));
        ((EditText) app.find(R.id.lastName)).onTextContextMenuItem(android.R.id.paste);
        Harness.idle();
        // The jump uses the step indicator, not Next, and the label must still be saved.
        app.tap(R.id.stepDeliveryType);
        Harness.await(() -> app.top() instanceof DeliveryTypeFragment);
        List<ParcelLabel> labels = new ArrayList<>();
        // The assertions follow at once, so the callback must have filled the list before
        // loadParcelLabels returned. Exactly one label is expected, with the pasted postal code
        // and city.
        DI.get(ParcelLabelService.class).loadParcelLabels(labels::addAll);
        assertEquals(1, labels.size());
        assertEquals("20095", labels.get(0).getReceiverAddress().getPostalCode());
        assertEquals("Hamburg", labels.get(0).getReceiverAddress().getCity());
    }
}
