/*
 * Enters a receiver in one LabelApp and moves on to the sender step. It then picks that receiver
 * from the last receivers in a second LabelApp's address book. The TabHostInDialog shadow lets the
 * address book's tab host find its tabs inside a dialog.
 */
package de.dallera.app.labels;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.dallera.app.Harness;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.parcellabel.steps.ReceiverFragment;
import de.dallera.app.fragments.parcellabel.steps.SenderFragment;
import de.dallera.app.fragments.parcellabel.steps.substeps.AddressBookFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A receiver entered once is offered among the last receivers of the next label and fills the step. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabHostInDialog.class)
public class ReuseAddressTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void lastReceiverFillsTheReceiverStep() throws Exception {
        LabelApp first = new LabelApp();
        first.toReceiverStep();
        first.type(R.id.lastName, "Mustermann");
        first.type(R.id.street, "Hauptstr.");
        first.type(R.id.streetNo, "5");
        first.type(R.id.postalCode, "20095");
        first.type(R.id.city, "Hamburg");
        first.tap(R.id.next);
        // Waiting for the sender step means the first receiver passed validation before the second
        // app starts.
        Harness.await(() -> first.top() instanceof SenderFragment);

        LabelApp app = new LabelApp();
        app.toReceiverStep();
        app.tap(R.id.chooseFromContacts);
        assertTrue(app.top() instanceof AddressBookFragment);
        ListView last5 = app.find(R.id.last5);
        // The wait checks that an adapter is set before counting, and expects exactly one
        // receiver.
        Harness.await(() -> last5.getAdapter() != null && last5.getAdapter().getCount() == 1);
        // The row view comes new from the adapter and is passed to performItemClick for position 0
        // with id 0.
        last5.performItemClick(last5.getAdapter().getView(0, null, last5), 0, 0);
        Harness.await(() -> app.top() instanceof ReceiverFragment);
        assertEquals("Mustermann", ((TextView) app.find(R.id.lastName)).getText().toString());
        assertEquals("20095", ((TextView) app.find(R.id.postalCode)).getText().toString());
    }
}
