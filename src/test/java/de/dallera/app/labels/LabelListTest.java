package de.dallera.app.labels;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.dallera.app.StubServerRule;
import de.dallera.app.models.parcel.ParcelLabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1: the labels screen from the drawer; pulling down fetches the prepared labels of the signed-in user; a swipe deletes one. */
@RunWith(RobolectricTestRunner.class)
public class LabelListTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void pullToRefreshListsThePreparedLabelsOfTheSignedInUser() throws Exception {
        LabelApp.call("POST", "http://127.0.0.1:8787/admin/reset", null);
        LabelApp app = new LabelApp();
        app.signIn();
        app.openLabels();
        assertTrue(String.valueOf(app.listed()), app.listed().isEmpty());

        LabelApp.call("POST", "http://127.0.0.1:8787/admin/labels/prepared", "{\"orderId\":\"J4711\",\"receiver\":"
                + "{\"lastname\":\"Mustermann\",\"street\":\"Hauptstr. 5\",\"postalCode\":\"20095\",\"city\":\"Hamburg\",\"country\":\"DEU\"}}");
        app.pullToRefresh();
        File stored = new File(app.activity.getFilesDir(), "parcel_labels.json");
        LabelApp.waitUntil(() -> stored.exists() && read(stored).contains("J4711"));
        // The list itself reloads on the redemption job's broadcast; coming back to the screen reloads it too.
        app.openRow("pricing2");
        app.openLabels();
        LabelApp.waitUntil(() -> !app.listed().isEmpty());
        ParcelLabel label = app.listed().get(0);
        assertEquals("J4711", label.getJobNo());
        assertEquals("Mustermann", label.getReceiverAddress().getLastName());

        app.swipeAway(label);
        assertTrue(String.valueOf(app.listed()), app.listed().isEmpty());
        LabelApp.waitUntil(() -> call("GET", "http://127.0.0.1:8787/admin/labels").contains("\"deleted\":[\"J4711\"]"));
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static String call(String method, String url) {
        try {
            return LabelApp.call(method, url, null);
        } catch (Exception e) {
            return "";
        }
    }
}
