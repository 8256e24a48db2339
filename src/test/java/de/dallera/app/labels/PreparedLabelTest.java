/*
 * Signs in, adds a label prepared under J4712 on the server, opens it from the refreshed list and
 * orders it through the wizard. It checks the request the server received. It then refreshes and
 * expects only that label, now complete.
 */
package de.dallera.app.labels;

import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dallera.app.Harness;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.parcellabel.steps.DeliveryTypeFragment;
import de.dallera.app.models.parcel.ParcelLabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A label prepared on the web portal is finished in the wizard and ordered under its job number, which replaces it. */
@RunWith(RobolectricTestRunner.class)
public class PreparedLabelTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void preparedLabelIsOrderedWithItsJobNumberAndPrefilledReceiver() throws Exception {
        Harness.post("/admin/reset", null);
        LabelApp app = new LabelApp();
        app.signIn();
        app.addPrepared("J4712");
        app.openLabels();
        app.pullToRefresh();
        Harness.await(() -> app.listed().size() == 1);
        app.open(app.listed().get(0));
        Harness.await(() -> app.top() instanceof DeliveryTypeFragment);
        app.tap(R.id.nextButton);
        app.chooseFirstClass();
        // Nothing is typed on the receiver step, so the expected last name has to be prefilled
        // from the prepared label.
        assertEquals("Krause", ((TextView) app.find(R.id.lastName)).getText().toString());
        app.tap(R.id.next);
        app.orderFromSenderStep();

        String sent = Harness.get("/admin/labels");
        // The body sent is the failure message, so a mismatch shows what the server got.
        assertTrue(sent, sent.contains("\"orderId\":\"J4712\"") && sent.contains("\"lastname\":\"Krause\""));
        app.tap(R.id.complete);
        app.pullToRefresh();
        ParcelLabel label = app.listed().get(0);
        // One entry after the refresh means the order replaced the prepared label instead of
        // adding a second one.
        assertEquals(1, app.listed().size());
        assertEquals("J4712", label.getJobNo());
        assertTrue(label.isComplete());
    }
}
