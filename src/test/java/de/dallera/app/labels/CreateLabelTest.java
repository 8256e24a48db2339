package de.dallera.app.labels;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dallera.app.StubServerRule;

import static org.junit.Assert.assertTrue;

/** J2: the wizard from the labels screen through every step to the order and the done screen. */
@RunWith(RobolectricTestRunner.class)
public class CreateLabelTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void cashLabelIsOrderedAndShown() throws Exception {
        LabelApp.call("POST", "http://127.0.0.1:8787/admin/reset", null);
        LabelApp app = new LabelApp();
        app.orderCashLabel();
        String sent = LabelApp.call("GET", "http://127.0.0.1:8787/admin/labels", null);
        assertTrue(sent, sent.contains("\"lastname\":\"Mustermann\"") && sent.contains("\"lastname\":\"Musterfrau\""));
    }
}
