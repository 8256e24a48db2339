/*
 * Drives the labels screen through LabelApp and checks the list order, deletion on the server, the
 * refusal to delete a paid label, and undo. The first test builds its data through the app and the
 * server. The other two write labels straight into the ParcelLabelService from DI and then open
 * the screen. paidLabel builds those local labels, and trackingIds turns a list into ids that keep
 * their order.
 */
package de.dallera.app.labels;

import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.dallera.app.Harness;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;
import de.dallera.app.models.parcel.ParcelClass;
import de.dallera.app.models.parcel.ParcelLabel;
import de.dallera.app.services.DI;
import de.dallera.app.services.ParcelLabelService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The labels screen lists created and prepared labels; a swipe deletes a label, undo brings it back. */
@RunWith(RobolectricTestRunner.class)
public class LabelListTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void pullToRefreshAddsThePreparedLabelsAndASwipeDeletesOneOnTheServerToo() throws Exception {
        // Posting /admin/reset first lets the size-2 wait and the index picks below rely on just
        // the ordered label and the one prepared under J4711.
        Harness.post("/admin/reset", null);
        LabelApp app = new LabelApp();
        app.signIn();
        app.orderCashLabel();
        app.tap(R.id.complete);
        app.addPrepared("J4711");
        app.pullToRefresh();
        Harness.await(() -> app.listed().size() == 2);
        ParcelLabel created = app.listed().get(0);
        ParcelLabel prepared = app.listed().get(1);
        assertTrue(created.getTrackingId().startsWith("H100"));
        assertEquals("J4711", prepared.getJobNo());
        assertEquals("Hauptstr.", prepared.getReceiverAddress().getStreet());

        app.swipeAway(prepared);
        // The local list must shrink at once. The server delete is only awaited afterwards, by
        // polling the shipments endpoint with the signed-in access token until it answers an empty
        // JSON array.
        assertEquals(List.of(created), app.listed());
        Harness.await(() -> Harness.http("GET", "/api/v2/shipments", null, app.login().getAccessToken()).equals("[]"));
        // Undo is the snackbar's action button, and the list must reach two entries again.
        app.click(app.activity.findViewById(R.id.snackbar_action));
        Harness.await(() -> app.listed().size() == 2);
    }

    @Test
    public void aPaidLabelIsKeptUntilItIsRedeemed() throws Exception {
        LabelApp app = new LabelApp();
        // The two labels differ only in the redemption date: null for the paid label not yet
        // handed in, the current time for the redeemed one.
        ParcelLabel paid = paidLabel("H1000000000091", null);
        ParcelLabel redeemed = paidLabel("H1000000000092", new Date());
        DI.get(ParcelLabelService.class).addOrUpdateParcelLabels(List.of(paid, redeemed), ok -> { });
        app.openLabels();
        app.swipeAway(paid);
        // The refusal is read right after the swipe from the latest dialog's message view, so that
        // dialog must already be showing.
        TextView refusal = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Löschen erst nach Abgabe im PaketShop möglich.", refusal.getText().toString());
        app.swipeAway(redeemed);
        assertEquals(List.of("H1000000000091"), trackingIds(app.listed()));
    }

    @Test
    public void undoStillBringsALabelBackWhenTheAppWasEndedInTheBackground() throws Exception {
        LabelApp app = new LabelApp();
        ParcelLabel redeemed = paidLabel("H1000000000093", new Date());
        DI.get(ParcelLabelService.class).addOrUpdateParcelLabels(List.of(redeemed), ok -> { });
        app.openLabels();
        app.swipeAway(redeemed);
        // Undo comes after the process end, so the swiped label must still be restorable
        // afterwards.
        app.restoreAfterTheProcessEnded();
        app.click(app.activity.findViewById(R.id.snackbar_action));
        assertEquals(List.of("H1000000000093"), trackingIds(app.listed()));
    }

    private static List<String> trackingIds(List<ParcelLabel> labels) {
        List<String> ids = new ArrayList<>();
        labels.forEach(label -> ids.add(label.getTrackingId()));
        return ids;
    }

    /**
     * Builds a finished label whose nonce is "nonce-" plus the tracking id, e.g.
     * "nonce-H1000000000091"; complete() runs after all the setters.
     */
    private static ParcelLabel paidLabel(String trackingId, Date redeemed) {
        ParcelLabel label = new ParcelLabel();
        label.setTrackingId(trackingId);
        label.setParcelClass(new ParcelClass());
        label.setPaypalNonce("nonce-" + trackingId);
        label.setRedemptionDate(redeemed);
        label.complete();
        return label;
    }
}
