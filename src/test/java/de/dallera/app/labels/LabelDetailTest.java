/*
 * Before each test, it resets the server, orders a cash label through LabelApp, opens its details
 * from the done screen and keeps the stored label. The detail fragment is looked up anew each time
 * as the resumed LabelDetailFragment. One test checks the shown fields and the QR code, which must
 * also be written as a PNG named by the code's id. Another checks that share offers a mail chooser
 * with a PDF served by the app's file provider. Print must fill the HTML template and, once the
 * page finishes, queue a job with QueuingPrintManager and show its status. Copy must add a second,
 * unordered label with the same addresses and start the wizard on it.
 */
package de.dallera.app.labels;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.dallera.app.Harness;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.parcellabel.LabelDetailFragment;
import de.dallera.app.fragments.parcellabel.PrintLabelDialog;
import de.dallera.app.fragments.parcellabel.steps.DeliveryTypeFragment;
import de.dallera.app.models.parcel.ParcelLabel;
import de.dallera.app.services.DI;
import de.dallera.app.services.ParcelLabelService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An ordered label's details with its QR code, and from there share by mail, print and copy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuingPrintManager.class)
public class LabelDetailTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    private LabelApp app;
    private ParcelLabel label;

    /** Orders a cash label and opens its details from the done screen. */
    @Before
    public void openDetails() throws Exception {
        // With a reset server the ordered label is the only one stored, which the get(0) below
        // depends on.
        Harness.post("/admin/reset", null);
        app = new LabelApp();
        app.orderCashLabel();
        app.tap(R.id.details);
        // The tap only starts the fragment change; the test waits until a detail fragment is
        // resumed.
        Harness.await(() -> detail() != null);
        label = labels().get(0);
    }

    @Test
    public void detailsShowTheLabelAndTheFetchedCodeWhichIsKept() {
        assertEquals(label.getTrackingId(), text(R.id.trackingId));
        assertEquals("Mustermann", text(R.id.receiverName));
        assertEquals("Musterfrau", text(R.id.senderName));
        ImageView code = detail().requireView().findViewById(R.id.qrCode);
        // The code is fetched from the server, so the image holds a bitmap only once that fetch is
        // done.
        Harness.await(() -> code.getDrawable() instanceof BitmapDrawable);
        // The id is the text after "?id="; the 4 skips those four characters, so a URL ending
        // "?id=abc" gives "abc" and the file "abc.png".
        String id = label.getQrCodeUrl().substring(label.getQrCodeUrl().indexOf("?id=") + 4);
        assertTrue(new File(app.activity.getExternalFilesDir(null), id + ".png").length() > 0);
    }

    @Test
    public void shareOffersAMailWithTheLabelPdfAttached() throws Exception {
        app.click(detail().requireView().findViewById(R.id.share));
        Intent[] chooser = new Intent[1]; // the start may have opened the onboarding before
        // Started intents are drained until a chooser turns up; the assignment inside the lambda
        // is why a one-element array holds it.
        Harness.await(() -> (chooser[0] = shadowOf(app.activity).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Dein Mobiler Paketschein " + label.getTrackingId(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri pdf = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI names the app's file provider and its "labels" path; the file behind it is read
        // back from the external files directory.
        assertEquals("content://de.dallera.app.content.fileprovider/labels/qr-code.pdf", pdf.toString());
        String served = new String(Files.readAllBytes(new File(app.activity.getExternalFilesDir(null), "qr-code.pdf").toPath()));
        // The file must start with the PDF header "%PDF" and contain the tracking id as plain
        // text.
        assertTrue(served, served.startsWith("%PDF") && served.contains(label.getTrackingId()));
    }

    @Test
    public void printFillsTheTemplateAndFollowsTheQueuedJob() {
        // QUEUED is static, so it is emptied first to count only this test's job.
        QueuingPrintManager.QUEUED.clear();
        app.click(detail().requireView().findViewById(R.id.print));
        // The print web view is reached by reflection, through the fragment's printService field
        // and then its printWebView field; renaming either breaks this lookup.
        WebView page = ReflectionHelpers.getField(ReflectionHelpers.getField(detail(), "printService"), "printWebView");
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // No "${" may be left in the HTML after the template is filled.
        assertTrue(html, html.contains(label.getTrackingId()) && html.contains("Mustermann") && html.contains("10115 Berlin")
                && html.contains(label.getQrCodeUrl()) && !html.contains("${"));
        // The page's finish is signalled by hand; that callback is what hands the job to the print
        // manager.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        Harness.idle();
        assertEquals(List.of("Hermes Paketschein"), QueuingPrintManager.QUEUED);
        // The print info dialog is found by its fragment tag, and its status must show the queued
        // job.
        PrintLabelDialog dialog = (PrintLabelDialog) app.activity.getSupportFragmentManager()
                .findFragmentByTag("fragment_parcel_label_print_info_dialog");
        TextView status = dialog.requireView().findViewById(R.id.printInfoStatusText);
        assertEquals("Druckauftrag in Warteschlange", status.getText().toString());
    }

    @Test
    public void copyStartsTheWizardOnANewLabelWithTheSameAddresses() {
        app.click(detail().requireView().findViewById(R.id.copy));
        Harness.await(() -> app.top() instanceof DeliveryTypeFragment);
        List<ParcelLabel> stored = labels();
        // Two labels means the copy is a new stored label, not the original changed in place.
        assertEquals(2, stored.size());
        // The copy is whichever entry is not the original instance, compared by identity.
        ParcelLabel copy = stored.get(0) == label ? stored.get(1) : stored.get(0);
        // The copy is not complete and has no tracking id, yet it keeps the receiver and the
        // sender address.
        assertFalse(copy.isComplete());
        assertNull(copy.getTrackingId());
        assertEquals("Mustermann", copy.getReceiverAddress().getLastName());
        assertEquals("Berlin", copy.getSenderAddress().getCity());
    }

    /**
     * Returns null while no detail fragment is resumed, which the setup's await polls for.
     */
    private LabelDetailFragment detail() {
        for (Fragment f : app.activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LabelDetailFragment && f.isResumed()) {
                return (LabelDetailFragment) f;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) detail().requireView().findViewById(id)).getText().toString();
    }

    private static List<ParcelLabel> labels() {
        List<ParcelLabel> labels = new ArrayList<>();
        // The labels arrive through a callback and the list is returned right after the call, so
        // it is filled only if the callback runs within the call.
        DI.get(ParcelLabelService.class).loadParcelLabels(labels::addAll);
        return labels;
    }
}
