/*
 * Stores tracking histories on the server through shipment and checks the redemption dates the app
 * derives from them. The first test runs the scheduled ParcelLabelStatusUpdateService, the second
 * calls updateParcelLabels directly. tracked builds a completed label with only a tracking id.
 */
package de.dallera.app.labels;

import android.app.job.JobScheduler;
import android.view.View;
import android.widget.ListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import de.dallera.app.Harness;
import de.dallera.app.ParcelLabelStatusUpdateService;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;
import de.dallera.app.models.parcel.ParcelLabel;
import de.dallera.app.services.DI;
import de.dallera.app.services.ParcelLabelService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The background job reads each label's tracking history and marks the labels handed in at a shop. */
@RunWith(RobolectricTestRunner.class)
public class RedemptionTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    /**
     * The long literal keeps products with day counts in long arithmetic. For example, 120 days is
     * 10,368,000,000 ms, past the int range.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void theScheduledJobMarksAHandedInLabelAsRedeemed() throws Exception {
        Harness.post("/admin/reset", null);
        LabelApp app = new LabelApp();
        app.orderCashLabel();
        app.tap(R.id.complete);
        ParcelLabel label = app.listed().get(0);
        shipment(label.getTrackingId(), "65-2-5", 0);
        JobScheduler scheduler = app.activity.getSystemService(JobScheduler.class);
        // After ordering, the job is expected pending with a minimum latency of 5000 ms. After it
        // has run, the latency is expected to be 300000 ms, that is five minutes.
        assertEquals(5000, scheduler.getPendingJob(ParcelLabelStatusUpdateService.JOB_ID).getMinLatencyMillis());

        // The job is started by hand with null parameters. The test then waits for row 1 of the
        // label list to show its redeemed marker.
        Robolectric.setupService(ParcelLabelStatusUpdateService.class).onStartJob(null);
        ListView list = app.activity.findViewById(R.id.parcelLabels);
        Harness.await(() -> list.getAdapter().getView(1, null, list).findViewById(R.id.redeemed).getVisibility() == View.VISIBLE);
        assertEquals(300000, scheduler.getPendingJob(ParcelLabelStatusUpdateService.JOB_ID).getMinLatencyMillis());
    }

    @Test
    public void onlyRedemptionStatusesCountTheEarliestGivesTheDateAndAnExpiredShipmentDoesNotHoldTheUpdate() throws Exception {
        LabelApp app = new LabelApp();
        shipment("H1000000000071", "90-1-4", 0, "45-1-3", 2, "65-0-0", 3);
        shipment("H1000000000072", "90-0-0", 0, "65-0-0", 1);
        ParcelLabel handedIn = tracked("H1000000000071");
        ParcelLabel notHandedIn = tracked("H1000000000072");
        // The stub server's seed shipment created 120 days ago: the app no longer fetches its history.
        ParcelLabel expired = tracked("98765432109876");
        DI.get(ParcelLabelService.class).addOrUpdateParcelLabels(List.of(handedIn, notHandedIn, expired), ok -> { });
        AtomicReference<List<ParcelLabel>> updated = new AtomicReference<>();
        DI.get(ParcelLabelService.class).updateParcelLabels(updated::set);
        Harness.await(() -> updated.get() != null);

        // Only the first label should come back. Its expected redemption day is two days back, the
        // date of its middle history entry, not the oldest entry three days back. Dates are
        // compared as days, so the hour does not matter.
        assertEquals(List.of(handedIn), updated.get());
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        assertEquals(day.format(new Date(System.currentTimeMillis() - 2 * DAY)), day.format(handedIn.getRedemptionDate()));
        assertNull(notHandedIn.getRedemptionDate());
    }

    private static ParcelLabel tracked(String trackingId) {
        ParcelLabel label = new ParcelLabel();
        label.setTrackingId(trackingId);
        label.complete();
        return label;
    }

    /** Stores a shipment on the stub server with its history (status id, days ago; newest first). */
    private static void shipment(String id, Object... history) throws Exception {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMANY);
        StringBuilder statuses = new StringBuilder();
        // Steps by two because the history alternates status id and day count. An odd length
        // indexes past the end, and a day count that is not an Integer fails the int cast.
        // Example: ("65-2-5", 0) gives one object with that id, message "Status" and the current
        // time with its zone offset.
        for (int i = 0; i < history.length; i += 2) {
            statuses.append(i == 0 ? "" : ",").append("{\"id\":\"").append(history[i]).append("\",\"message\":\"Status\",\"date\":\"")
                    .append(time.format(new Date(System.currentTimeMillis() - (int) history[i + 1] * DAY))).append("\"}");
        }
        // Each call posts one shipment of type OUT with the same fixed receiver.
        Harness.post("/admin/shipments", "{\"shipmentId\":\"" + id + "\",\"type\":\"OUT\","
                + "\"receiver\":{\"lastname\":\"Mustermann\",\"city\":\"Hamburg\"},\"statusHistory\":[" + statuses + "]}");
    }
}
