/*
 * Builds BookableDetails from hand-written JSON, using the app's Gson setup and the REST model's
 * parse step, and checks which service flags the result raises and how a booked neighbour delivery
 * describes itself. It then fills in the neighbour form inside a running HermesActivity and checks
 * that field validation stops the booking before any request reaches the stub server. The two JSON
 * helpers work together: delivery builds one delivery object, and details wraps a comma-joined run
 * of them in a single shipment.
 */
package de.dallera.app;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dallera.app.models.gson.GsonUtil;
import de.dallera.app.models.gson.edl.BookableDetailRest;
import de.dallera.app.models.gson.edl.BookableDetails;

import static de.dallera.app.Harness.get;
import static de.dallera.app.DesiredDeliveryJobsTest.ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the desired-delivery jobs rest on: which services count as bookable, and the neighbour form's checks. */
@RunWith(RobolectricTestRunner.class)
public class DesiredDeliveryRulesTest extends TrackingTestBase {

    /**
     * Wraps the joined delivery objects in a top-level BOOKABLE status and one shipment with ID
     * "1". It parses them into BookableDetailRest and converts the result, so every flag below is
     * read from the converted object, not the raw REST model.
     */
    private static BookableDetails details(String deliveries) {
        String json = "{\"status\":{\"state\":\"BOOKABLE\"},\"shipments\":[{\"shipmentID\":\"1\",\"deliveries\":[" + deliveries + "]}]}";
        return GsonUtil.createGson().fromJson(json, BookableDetailRest.class).parseToBookableDetails();
    }

    /**
     * The extra text is spliced in right after the status object, so a non-empty extra must start
     * with a comma. For example, ("deliveryNote", "BOOKABLE", "") gives
     * {"deliveryType":"deliveryNote","status":{"state":"BOOKABLE"}}.
     */
    private static String delivery(String type, String state, String extra) {
        return "{\"deliveryType\":\"" + type + "\",\"status\":{\"state\":\"" + state + "\"}" + extra + "}";
    }

    @Test
    public void onlyDeliveriesInStateBookableAreOfferedAndABookedOneDescribesItself() {
        // There are four deliveries: the day delivery is BOOKABLE with one parseable date and one
        // unparseable one, the neighbour delivery is NOT_BOOKABLE, deliveryNote is BOOKABLE, and
        // the parcel shop delivery is already booked. Only the day flag is expected to be true.
        BookableDetails offered = details(delivery("preferredDeliveryDate", "BOOKABLE", ",\"possibleDeliveryDates\":[\"2030-05-06\",\"kein Datum\"]")
                + "," + delivery("preferredNeighbour", "NOT_BOOKABLE", "")
                + "," + delivery("deliveryNote", "BOOKABLE", "")
                + "," + delivery("preferredParcelShop", "BOOKED_NOT_CANCELABLE", ""));
        assertTrue(offered.isDayService());
        assertFalse(offered.isNeighbourService());
        assertFalse(offered.isPlaceService()); // not in the answer, and an unknown type does not stand in for it
        // A delivery that is booked but not cancelable is not offered as a shop service.
        assertFalse(offered.isShopService());
        assertEquals(1, offered.deliveryDates().size()); // dates that do not parse are left out

        // A neighbour delivery that is already booked carries the name and address fields its
        // description is built from.
        BookableDetails booked = details(delivery("preferredNeighbour", "BOOKED_NOT_CANCELABLE", ",\"firstName\":\"Otto\",\"lastName\":\"Nachbar\","
                + "\"address\":{\"street\":\"Rathausallee\",\"houseNumber\":\"14\",\"zipCode\":\"22846\",\"town\":\"Norderstedt\"}"));
        // Once booked, the neighbour service no longer counts as offered.
        assertFalse(booked.isNeighbourService());
        // With true, the description has three lines: the full name, the street with house number,
        // and the postal code with town. With false it is the name alone.
        assertEquals("Otto Nachbar\nRathausallee 14\n22846 Norderstedt", booked.getBookedDescription(true));
        assertEquals("Otto Nachbar", booked.getBookedDescription(false));
    }

    @Test
    public void neighbourNeedsNamesAndADigitsOnlyPostalCodeBeforeAnythingIsSent() throws Exception {
        // The jobs test's helpers start tracking a shipment and open the neighbour form through
        // its service button.
        HermesActivity activity = DesiredDeliveryJobsTest.trackIncomingShipment();
        View form = DesiredDeliveryJobsTest.openService(activity, R.id.neighbourServiceButton);
        ((EditText) form.findViewById(R.id.edl_firstname)).setText("Otto");
        ((EditText) form.findViewById(R.id.edl_street)).setText("Rathausallee");
        ((EditText) form.findViewById(R.id.edl_streetNo)).setText("14");
        ((EditText) form.findViewById(R.id.edl_postalCode)).setText("22a46");
        ((EditText) form.findViewById(R.id.edl_city)).setText("Norderstedt");
        // The last name is left empty and the postal code contains a letter, so two required
        // checks fail while the first name passes.
        click(form, R.id.btnBookService);

        assertEquals("Bitte fülle alle Pflichtfelder aus.", latestDialogMessage());
        assertTrue(((TextInputLayout) form.findViewById(R.id.edl_errorlastname)).getError() != null);
        assertTrue(((TextInputLayout) form.findViewById(R.id.edl_errorPostalCode)).getError() != null);
        assertEquals(null, ((TextInputLayout) form.findViewById(R.id.edl_error_firstname)).getError());
        // The stub server's admin view of bookings for this shipment still answers Not Found,
        // which shows that no booking request went out.
        assertTrue(get("/admin/edl/" + ID).contains("Not Found"));
    }
}
