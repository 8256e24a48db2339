/*
 * Robolectric tests for the rules behind tracking: checks on typed ids, age filtering of the
 * signed-in list, mapping of pushed status codes to states, and signed-out rename and delete. Some
 * tests work through the search field, some start the activity with push extras, and one calls
 * TrackingService directly with a recording callback.
 */
package de.dallera.app;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import de.dallera.app.models.TrackingItem;
import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.tasks.nextgeneration.RestError;
import de.dallera.app.services.DI;
import de.dallera.app.services.ResultOrErrorCallback;
import de.dallera.app.services.TrackingService;

import static de.dallera.app.Harness.await;
import static de.dallera.app.Harness.get;
import static de.dallera.app.Harness.http;
import static de.dallera.app.Harness.idle;
import static de.dallera.app.Harness.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the tracking jobs rest on: id rules, the 90-day filter, status-to-state mapping, signed-in vs signed-out. */
@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest extends TrackingTestBase {

    /**
     * Returns the field's text as it reads right after setText, which includes any formatting
     * applied while typing, and then taps search.
     */
    private static String search(HermesActivity activity, String typed) {
        EditText field = activity.findViewById(R.id.searchTrackingId);
        field.setText(typed);
        String shown = field.getText().toString();
        click(activity.getWindow().getDecorView(), R.id.btnSearch);
        return shown;
    }

    @Test
    public void idRulesRejectZerosAndWrongLengthsGroupByFiveAndCutTheLeading007() {
        HermesActivity activity = start();
        search(activity, "00000000000");
        // An id made only of zeros is rejected with its own message.
        assertEquals("Die eingegebene Auftragsnummer/Sendungs-ID enhält nur Nullen.", latestDialogMessage());
        search(activity, "1234567890");
        // Ten digits is below the allowed range of 11 to 24.
        assertTrue(latestDialogMessage().startsWith("Die eingegebene Auftragsnummer/Sendungs-ID muss zwischen 11 und 24"));
        // The 16 typed characters are shown in groups of five: 5 + 5 + 5 + 1.
        assertEquals("00712 34567 89012 3", search(activity, "0071234567890123"));
        // The stored id is 71234567890123, the 14 characters that remain after the first two zeros
        // are dropped.
        await(() -> storage().findTrackingItemById("71234567890123"));
        // Only the third input leads to a stored item; the two rejected ones add nothing.
        assertEquals(1, storage().getTrackingItems().size());
    }

    @Test
    public void shipmentsOlderThan90DaysAreDroppedFromTheSignedInList() throws Exception {
        String today = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date());
        // An outgoing shipment dated today is put on partner 1000001's server list before sign-in.
        post("/admin/shipments", "{\"shipmentId\":\"22222333334444\",\"type\":\"OUT\",\"creationDate\":\"" + today + "\",\"receiver\":{\"lastname\":\"Krause\"},\"user\":\"1000001\"}");
        signIn();
        http("GET", "/api/v2/shipments/98765432109876", null, token());
        start();
        await(() -> storage().findTrackingItemById("22222333334444"));
        // The shipment fetched by id before start is expected to be missing from storage, while
        // the one dated today is present.
        assertNull(storage().findTrackingItemById("98765432109876"));
    }

    @Test
    public void aPushedStatusCodeMapsToItsStateAndAnUnlistedCodeKeepsTheOldState() {
        storage().addPlaceHolderTrackingItem("77777888889");
        storage().addPlaceHolderTrackingItem("77777888890");
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.GERMANY).format(new Date());
        // Each push is delivered as activity intent extras: code 60 for the first placeholder and
        // 61 for the second, with a German-locale timestamp. The activity is set up once per push,
        // and the looper is idled after each.
        for (String[] push : new String[][]{{"77777888889", "60"}, {"77777888890", "61"}}) {
            Intent intent = new Intent(app(), HermesActivity.class)
                    .putExtra("shipmentId", push[0]).putExtra("timestamp", now)
                    .putExtra("shipmentStatusCode", push[1]).putExtra("shipmentStatusReason", "2")
                    .putExtra("shipmentStatusLocation", "0");
            Robolectric.buildActivity(HermesActivity.class, intent).setup();
            idle();
        }
        // Code 60 is expected to map to state 4.
        assertEquals(4, storage().findTrackingItemById("77777888889").getNewState());
        // Code 61 is expected to leave the second item at state 0.
        assertEquals(0, storage().findTrackingItemById("77777888890").getNewState());
    }

    @Test
    public void signedOutRenameAndDeleteStayLocalAndLeaveTheServerUntouched() throws Exception {
        storage().addPlaceHolderTrackingItem("12345678901234");
        TrackingService service = DI.INSTANCE.get(TrackingService.class);
        // The list is synchronized because the callbacks may run on another thread than the test.
        List<Object> results = Collections.synchronizedList(new ArrayList<>());
        TrackingItem item = storage().findTrackingItemById("12345678901234");
        item.setName("Mein Paket");
        // Called with null as its first argument, the call reports to Recorder once, and the new
        // name is read back only after that.
        service.updateDescription(null, item, new Recorder(results));
        assertEquals("Mein Paket", await(() -> results.size() == 1 ? storage().findTrackingItemById("12345678901234").getName() : null));
        service.removeTrackingItems(null, Collections.singletonList(item), new Recorder(results));
        // The removal is expected to be done by the time the call returns, since nothing waits
        // here.
        assertNull(storage().findTrackingItemById("12345678901234"));
        // The server still holds its own description for this id.
        assertTrue(get("/api/v2/shipments/?id=12345678901234").contains("Geschenk für Oma"));
    }

    /**
     * Stores each callback outcome, the Boolean result or the RestError, in the shared list, so
     * the test can count the calls.
     */
    private static final class Recorder implements ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {
        private final List<Object> results;

        Recorder(List<Object> results) {
            this.results = results;
        }

        @Override
        public void onResult(Boolean result) {
            results.add(result);
        }

        @Override
        public void onError(RestError<HermesValidationError> error) {
            results.add(error);
        }
    }
}
