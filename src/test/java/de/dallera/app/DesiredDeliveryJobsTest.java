/*
 * Tests desired-delivery booking for one incoming shipment. trackIncomingShipment() seeds the stub
 * server and the device's tracking storage and starts the tracking list. askWithPostalCode()
 * clicks the row's change button and answers the postal-code dialog, and openOptions() or
 * openService() wait for the options fragment or the chosen service's fragment in the content
 * container. Each booking ends in a result dialog answered by confirmResult(); the test then reads
 * the server's record through the admin endpoint and the row's booking lines. Every dialog press
 * is followed by idling the main looper, so fragment changes land before the next step.
 */
package de.dallera.app;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import de.dallera.app.fragments.WebViewFragment;
import de.dallera.app.fragments.edl.DesiredDeliveryFragment;
import de.dallera.app.fragments.edl.DesiredShopFinderFragment;
import de.dallera.app.models.gson.account.UserProfile;

import static de.dallera.app.Harness.await;
import static de.dallera.app.Harness.get;
import static de.dallera.app.Harness.idle;
import static de.dallera.app.Harness.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The desired-delivery jobs, each from the tracking list: a tracked incoming shipment → its desired-delivery action. */
@RunWith(RobolectricTestRunner.class)
public class DesiredDeliveryJobsTest extends TrackingTestBase {
    /**
     * One shipment id shared by the server seed, the tracking storage and the admin queries.
     */
    static final String ID = "77777888889999900000";

    /**
     * An incoming shipment to 22846 Norderstedt, not yet out for delivery, tracked on the device (and on erika's list).
     * Tracking shows no receiver, so the app asks for the postal code.
     */
    static HermesActivity trackIncomingShipment() throws Exception {
        // The creation date is formatted from the current day, so the seed carries the run's own
        // date.
        post("/admin/shipments", "{\"shipmentId\":\"" + ID + "\",\"type\":\"IN_MATCHED\",\"description\":\"Gartenstuhl\","
                + "\"creationDate\":\"" + new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + "\",\"lastStatusId\":2,\"user\":\"1000001\","
                + "\"deliveryAddress\":{\"firstname\":\"Erika\",\"lastname\":\"Mustermann\",\"street\":\"Rathausallee\",\"streetNo\":\"12\","
                + "\"postalCode\":\"22846\",\"city\":\"Norderstedt\",\"country\":\"DE\"}}");
        // Registers the id in the device's tracking storage before start(), so the list has a row
        // for this shipment.
        storage().addPlaceHolderTrackingItem(ID);
        return start();
    }

    /** The row's first view with this id that is shown (the list holds this one shipment). */
    static <T extends View> T inRow(HermesActivity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.shipmentList);
        // Rows are scanned in child order, and a view that exists but is hidden does not count.
        // The result is null until one is shown, which is what the awaiting callers poll on.
        for (int i = 0; i < list.getChildCount(); i++) {
            T view = list.getChildAt(i).findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        return null;
    }

    /** The row's "change delivery" button (shown once the server reports bookable services), then the postal code. */
    static void askWithPostalCode(HermesActivity activity, String zip) {
        Button change = await(() -> inRow(activity, R.id.bookBtn));
        assertEquals("ZUSTELLUNG ÄNDERN", change.getText().toString());
        change.performClick();
        idle();
        // Once the click has been idled, the postal-code prompt is the latest dialog; its field is
        // R.id.edit and button1 confirms it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(zip);
        press(android.R.id.button1);
    }

    static void press(int button) {
        // Acts only on the latest dialog; idling afterwards lets the work started by the press
        // run.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    static Fragment content(HermesActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    static View openOptions(HermesActivity activity) {
        askWithPostalCode(activity, "22846");
        // The fragment must be resumed, not just attached, before its view is returned.
        return await(() -> content(activity) instanceof DesiredDeliveryFragment && content(activity).isResumed()
                ? content(activity).requireView() : null);
    }

    /** Opens a service from the options and returns its screen. */
    static View openService(HermesActivity activity, int button) {
        View options = openOptions(activity);
        // The options fragment is remembered so the await can tell when a different fragment has
        // replaced it and has a view.
        Fragment optionsFragment = content(activity);
        click(options, button);
        return await(() -> content(activity) != optionsFragment && content(activity).getView() != null ? content(activity).requireView() : null);
    }

    /** Answers the booking result dialog; the app goes back to the tracking list. */
    static void confirmResult(String message) {
        // Polled because the result dialog appears only after the server replies; its positive
        // button closes it.
        await(() -> message.equals(latestDialogMessage()));
        press(android.R.id.button1);
    }

    @Test
    public void optionsAfterTheReceiversPostalCodeEnableTheOfferedServicesAndAWrongCodeGetsTheServersMessage() throws Exception {
        // Only these three services are offered, so the neighbour button must stay disabled.
        post("/admin/edl/" + ID, "{\"services\":[\"preferredDeliveryDate\",\"preferredParcelShop\",\"preferredStoragePlace\"]}");
        HermesActivity activity = trackIncomingShipment();
        // A code that does not match the shipment brings up the server's message in a dialog,
        // which is dismissed before asking again with the right code.
        askWithPostalCode(activity, "20095");
        await(() -> "Die Postleitzahl passt nicht zu dieser Sendung.".equals(latestDialogMessage()));
        press(android.R.id.button1);

        View options = openOptions(activity);
        assertTrue(options.findViewById(R.id.dayServiceButton).isEnabled());
        assertTrue(options.findViewById(R.id.shopServiceButton).isEnabled());
        assertTrue(options.findViewById(R.id.placeServiceButton).isEnabled());
        assertFalse(options.findViewById(R.id.neighbourServiceButton).isEnabled());
    }

    @Test
    public void bookADayFromThePossibleDatesAndTheShipmentShowsTheBooking() throws Exception {
        HermesActivity activity = trackIncomingShipment();
        View day = openService(activity, R.id.dayServiceButton);
        RecyclerView dates = day.findViewById(R.id.recyclerView);
        // Holders are bound asynchronously, so position 3 is awaited before it is clicked. Its
        // label holds a day prefix, a space, then the date.
        await(() -> dates.findViewHolderForAdapterPosition(3) != null);
        dates.findViewHolderForAdapterPosition(3).itemView.performClick(); // the first possible date
        idle();
        String shown = ((TextView) dates.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.edlDayListItemText)).getText().toString();
        // Scrolls to the end so that holder 8, which carries the book button, gets bound.
        dates.scrollToPosition(dates.getAdapter().getItemCount() - 1);
        idle();
        click(await(() -> dates.findViewHolderForAdapterPosition(8)).itemView, R.id.edlBookButton);

        confirmResult("WunschTag wurde erfolgreich gebucht.");
        String booked = get("/admin/edl/" + ID);
        // (?s) lets .* span newlines, so the date is cut out of the record whatever its line
        // breaks. It comes as yyyy-MM-dd and is reformatted to dd.MM.yyyy to match the label text
        // after the first space.
        String date = booked.replaceAll("(?s).*\"deliveryDate\":\"([0-9-]+)\".*", "$1");
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(date)), shown.substring(shown.indexOf(' ') + 1));
        TextView what = await(() -> inRow(activity, R.id.preferredServiceLineOne));
        assertEquals("WunschTag gebucht", what.getText().toString());
        // The second booking line must end with the same date.
        assertTrue(DesiredDeliveryJobsTest.<TextView>inRow(activity, R.id.preferredServiceLineTwo).getText().toString().endsWith(shown.substring(shown.indexOf(' ') + 1)));
    }

    @Test
    public void aBookingTheServerNoLongerTakesTellsTheUser() throws Exception {
        HermesActivity activity = trackIncomingShipment();
        View place = openService(activity, R.id.placeServiceButton);
        // The offer is withdrawn after the screen opened, so the booking request itself is
        // refused.
        post("/admin/edl/" + ID, "{\"services\":[]}");
        ((EditText) place.findViewById(R.id.edlPlaceTextInput)).setText("Hinter der Garage");
        click(place, R.id.btnBookService);
        confirmResult("WunschAblageort konnte leider nicht gebucht werden. Bitte versuche es später erneut.");
        // The admin record then reports Not Found because nothing was booked.
        assertTrue(get("/admin/edl/" + ID).contains("Not Found"));
    }

    @Test
    public void bookANeighbourPrefilledFromTheProfileThroughTheTermsDialog() throws Exception {
        // Sign-in yields a profile whose address fields are changed in memory before the neighbour
        // form opens; the form is then expected to prefill street and number from them.
        signIn();
        UserProfile profile = app().getLoginService().getUserProfile();
        profile.setStreet("Rathausallee");
        profile.setStreetNo("14");
        profile.setPostalCode("22846");
        profile.setCity("Norderstedt");
        HermesActivity activity = trackIncomingShipment();
        View neighbour = openService(activity, R.id.neighbourServiceButton);
        assertEquals("Rathausallee", ((EditText) neighbour.findViewById(R.id.edl_street)).getText().toString());
        assertEquals("14", ((EditText) neighbour.findViewById(R.id.edl_streetNo)).getText().toString());
        ((EditText) neighbour.findViewById(R.id.edl_firstname)).setText("Otto");
        ((EditText) neighbour.findViewById(R.id.edl_lastname)).setText("Nachbar");

        click(neighbour, R.id.neighbourTermsContainer);
        assertTrue(latestDialogMessage().startsWith("Mit der Buchung erlaubst du, dass wir deine Sendung bei dem angegebenen Nachbarn abgeben."));
        press(android.R.id.button2); // "Buchen"
        confirmResult("WunschNachbar wurde erfolgreich gebucht.");
        String booked = get("/admin/edl/" + ID);
        assertTrue(booked, booked.contains("\"firstname\":\"Otto\",\"lastname\":\"Nachbar\",\"street\":\"Rathausallee\",\"streetNo\":\"14\""));
        // The booked record holds a three-letter country code, while the seed used two letters.
        assertTrue(booked, booked.contains("\"postalCode\":\"22846\",\"city\":\"Norderstedt\",\"country\":\"DEU\""));
    }

    @Test
    public void bookADropOffPlaceWithItsCounterThroughTheTermsDialog() throws Exception {
        HermesActivity activity = trackIncomingShipment();
        View place = openService(activity, R.id.placeServiceButton);
        ((EditText) place.findViewById(R.id.edlPlaceTextInput)).setText("Hinter der Garage");
        // 17 characters typed and 183 left add up to a 200-character limit.
        assertEquals("Noch 183 Zeichen", ((TextView) place.findViewById(R.id.edlPlaceTextInputCounter)).getText().toString());
        click(place, R.id.placeTermsContainer);
        assertTrue(latestDialogMessage().startsWith("Mit der Buchung erlaubst du, dass wir deine Sendung ohne Unterschrift"));
        press(android.R.id.button2); // "Buchen"
        confirmResult("WunschAblageort wurde erfolgreich gebucht.");
        assertTrue(get("/admin/edl/" + ID).contains("\"dropOff\":\"Hinter der Garage\""));
        TextView what = await(() -> inRow(activity, R.id.preferredServiceLineOne));
        assertEquals("WunschAblageort gebucht", what.getText().toString());
    }

    @Test
    public void bookAShopOfThePostalCodesDirectionKeyThatIsNotOnHoliday() throws Exception {
        // a second shop beside the town hall, in direction key 2 (ids modulo 100) like 22846
        post("/admin/shops", "{\"count\":1,\"firstId\":5002,\"lat\":53.6745,\"lon\":9.9960}");
        HermesActivity activity = trackIncomingShipment();
        app().getShopsService().setOnHoliday(true); // the finder also shows shops on holiday
        openService(activity, R.id.shopServiceButton);
        DesiredShopFinderFragment finder = await(() -> content(activity) instanceof DesiredShopFinderFragment
                ? (DesiredShopFinderFragment) content(activity) : null);
        // The map fragment and its map are read through their private fields map and markers. The
        // await polls until the child fragment exists and its map field is set.
        GoogleMap map = await(() -> finder.getChildFragmentManager().findFragmentById(R.id.mapView) == null ? null
                : ReflectionHelpers.getField(finder.getChildFragmentManager().findFragmentById(R.id.mapView), "map"));
        List<Marker> markers = ReflectionHelpers.getField(map, "markers");
        // Waits until the seeded shop's marker, at latitude 53.6745, is on the map.
        await(() -> markers.stream().anyMatch(m -> m.getPosition().latitude == 53.6745));
        Button book = finder.requireView().findViewById(R.id.btnBookService);
        // The book button stays disabled for a shop in another direction key and for one on
        // holiday. It is enabled only for shop 5002, whose id modulo 100 is 2.
        select(markers, 53.6741); // Kiosk am Rathaus, direction key 1
        assertFalse(book.isEnabled());
        select(markers, 53.68); // Schreibwaren Meier, direction key 2 but on holiday
        assertFalse(book.isEnabled());
        select(markers, 53.6745); // Shop 5002
        assertTrue(book.isEnabled());

        book.performClick();
        idle();
        confirmResult("WunschPaketShop wurde erfolgreich gebucht.");
        assertTrue(get("/admin/edl/" + ID).contains("\"parcelShopId\":\"5002\""));
        // the shipment shows the booked shop by its name
        await(() -> "Shop 5002".equals(DesiredDeliveryJobsTest.<TextView>inRow(activity, R.id.preferredServiceLineTwo).getText().toString()));
    }

    private static void select(List<Marker> markers, double latitude) {
        // Markers are matched by exact latitude, and get() throws if none has it. Showing the info
        // window selects that shop in the finder.
        markers.stream().filter(m -> m.getPosition().latitude == latitude).findFirst().get().showInfoWindow();
        idle();
    }

    @Test
    public void faqAndTermsPagesOpenFromTheOptionsAndThePlaceTerms() throws Exception {
        HermesActivity activity = trackIncomingShipment();
        View options = openOptions(activity);
        // The no-service button opens the FAQ page in a WebViewFragment.
        click(options, R.id.btnNoService);
        assertTrue(content(activity) instanceof WebViewFragment);
        assertEquals("http://127.0.0.1:8787/web/wunschzustellung/faq", Screens.web(activity, R.id.webView).getLastLoadedUrl());
        // Popping the back stack returns to the options, whose view is reused for the next click.
        activity.getSupportFragmentManager().popBackStackImmediate();

        click(options, R.id.placeServiceButton);
        // Waits until the content container shows a view other than the options.
        View place = await(() -> content(activity).getView() != options ? content(activity).getView() : null);
        click(place, R.id.placeTermsContainer);
        // In the place terms dialog, button1 opens the terms, which load the same FAQ page.
        press(android.R.id.button1); // "Bedingungen"
        assertTrue(content(activity) instanceof WebViewFragment);
        assertEquals("http://127.0.0.1:8787/web/wunschzustellung/faq", Screens.web(activity, R.id.webView).getLastLoadedUrl());
    }
}
