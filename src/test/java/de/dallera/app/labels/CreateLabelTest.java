/*
 * Resets the stub server's recorded data and runs the whole cash label wizard through LabelApp to
 * the done screen. It then reads what the server received and checks that the order carries both
 * the receiver's and the sender's last names in its JSON.
 */
package de.dallera.app.labels;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dallera.app.Harness;
import de.dallera.app.StubServerRule;

import static org.junit.Assert.assertTrue;

/** The wizard from the labels screen through every step to the order and the done screen. */
@RunWith(RobolectricTestRunner.class)
public class CreateLabelTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void cashLabelIsOrderedAndShown() throws Exception {
        // The server runs for the whole class, so a reset first leaves only this test's order in
        // the admin labels list.
        Harness.post("/admin/reset", null);
        LabelApp app = new LabelApp();
        app.orderCashLabel();
        String sent = Harness.get("/admin/labels");
        assertTrue(sent, sent.contains("\"lastname\":\"Mustermann\"") && sent.contains("\"lastname\":\"Musterfrau\""));
    }
}
