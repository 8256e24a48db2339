package de.dallera.app.labels;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.dallera.app.Harness;
import de.dallera.app.HermesActivity;
import de.dallera.app.HermesApplication;
import de.dallera.app.R;
import de.dallera.app.fragments.parcellabel.steps.CreatedLabelFragment;
import de.dallera.app.fragments.parcellabel.steps.PaymentTypeFragment;
import de.dallera.app.fragments.parcellabel.steps.SenderFragment;
import de.dallera.app.fragments.parcellabel.steps.SummaryFragment;
import de.dallera.app.models.gson.account.LoginTokens;
import de.dallera.app.models.parcel.ParcelLabel;

import static de.dallera.app.Harness.await;
import static de.dallera.app.Harness.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The app's main screen driven the way a user does: the drawer's rows, the fields, the buttons. */
final class LabelApp {
    private ActivityController<HermesActivity> screen;
    HermesActivity activity;

    LabelApp() throws Exception {
        this(null);
    }

    /** The main screen started by the intent (null: as the launcher starts it). */
    LabelApp(Intent intent) throws Exception {
        Harness.clearRegistry();
        screen = Robolectric.buildActivity(HermesActivity.class, intent).setup();
        activity = screen.get();
        idle();
    }

    /** The system ends the app in the background; coming back builds the screen from its saved state, as the system kept it. */
    void restoreAfterTheProcessEnded() {
        Bundle state = new Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        state = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        screen = Robolectric.buildActivity(HermesActivity.class).setup(state);
        activity = screen.get();
        idle();
    }

    void signIn() {
        click(activity.findViewById(R.id.menuAccountItem));
        ((TextView) activity.findViewById(R.id.userName)).setText("erika");
        ((TextView) activity.findViewById(R.id.passWord)).setText("Sommer2020");
        click(activity.findViewById(R.id.btnSignIn));
        await(() -> ((HermesApplication) activity.getApplication()).getLoginService().isSignedIn());
    }

    void openLabels() {
        openRow("labels");
    }

    void openRow(String tag) {
        click(activity.getWindow().getDecorView().findViewWithTag(tag));
    }

    /** Pulls the list down: runs the refresh listener the swipe gesture runs. */
    void pullToRefresh() throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefreshLabelsList))).onRefresh();
        // The list fetch shows a progress dialog until the server answers.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The labels the list shows, headers and the FAQ row left out. */
    List<ParcelLabel> listed() {
        ListView list = activity.findViewById(R.id.parcelLabels);
        List<ParcelLabel> labels = new ArrayList<>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ParcelLabel) {
                labels.add((ParcelLabel) item);
            }
        }
        return labels;
    }

    /** The step the wizard shows on top (each step is a dialog). */
    DialogFragment top() {
        List<DialogFragment> shown = new ArrayList<>();
        collect(activity.getSupportFragmentManager(), shown);
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static void collect(FragmentManager fm, List<DialogFragment> shown) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment && f.isAdded() && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                shown.add((DialogFragment) f);
            }
            if (f.isAdded()) {
                collect(f.getChildFragmentManager(), shown);
            }
        }
    }

    /** A view of the top step, or of the screen when no step is open. */
    <T extends View> T find(int id) {
        DialogFragment top = top();
        return top == null ? activity.findViewById(id) : top.requireView().findViewById(id);
    }

    void tap(int id) {
        click(find(id));
    }

    /** Labels screen → create → delivery type (preselected) → parcel class step. */
    void startWizard() {
        openLabels();
        View list = activity.findViewById(R.id.listContainer);
        View container = list.getVisibility() == View.VISIBLE ? list : activity.findViewById(R.id.emptyContainer);
        click(container.findViewById(R.id.create));
        tap(R.id.nextButton);
    }

    /** Labels screen → … → receiver step. */
    void toReceiverStep() {
        startWizard();
        chooseFirstClass();
    }

    /** Parcel class step: picks the first class the server prices and goes on to the receiver step. */
    void chooseFirstClass() {
        ListView classes = find(R.id.parcelClasses);
        await(() -> classes.getAdapter() != null && classes.getAdapter().getCount() > 0);
        classes.performItemClick(classes.getAdapter().getView(0, null, classes), 0, classes.getAdapter().getItemId(0));
        idle();
        tap(R.id.next);
    }

    /** The receiver step filled with a valid address, on to the sender step. */
    void toSenderStep() {
        toReceiverStep();
        enterAddress("Mustermann", "Hauptstr.", "5", "20095", "Hamburg");
        await(() -> top() instanceof SenderFragment);
    }

    /** Receiver and sender steps filled with valid addresses, on to the payment step. */
    void toPaymentStep() {
        toSenderStep();
        enterAddress("Musterfrau", "Ring", "1a", "10115", "Berlin");
        await(() -> top() instanceof PaymentTypeFragment);
    }

    /** A tap on the list row of the label. */
    void open(ParcelLabel label) {
        ListView list = activity.findViewById(R.id.parcelLabels);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == label) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idle();
    }

    /** The whole wizard from the labels screen: a cash label from Berlin to Hamburg, ordered, on the done screen. */
    void orderCashLabel() {
        toSenderStep();
        orderFromSenderStep();
    }

    /** Sender step (Berlin), cash, the summary's disclaimer, the order: on the done screen. */
    void orderFromSenderStep() {
        await(() -> top() instanceof SenderFragment);
        enterAddress("Musterfrau", "Ring", "1a", "10115", "Berlin");
        await(() -> top() instanceof PaymentTypeFragment);
        tap(R.id.nextButton);
        await(() -> top() instanceof SummaryFragment);
        assertFalse(find(R.id.nextButton).isEnabled());
        tap(R.id.disclaimerCheckbox);
        tap(R.id.nextButton);
        await(() -> top() instanceof CreatedLabelFragment);
    }

    /** Fills an address step's required fields and goes on. */
    void enterAddress(String lastName, String street, String streetNo, String postalCode, String city) {
        type(R.id.lastName, lastName);
        type(R.id.street, street);
        type(R.id.streetNo, streetNo);
        type(R.id.postalCode, postalCode);
        type(R.id.city, city);
        tap(R.id.next);
    }

    /** A label prepared on the web portal for the signed-in user: a shipment of type PREPARED on the user's list. */
    void addPrepared(String orderId) throws Exception {
        Harness.post("/admin/shipments", "{\"orderId\":\"" + orderId + "\",\"type\":\"PREPARED\",\"user\":\""
                + login().getPartnerId() + "\",\"receiver\":{\"lastname\":\"Krause\",\"street\":\"Hauptstr. 5\",\"postalCode\":\"20095\",\"city\":\"Hamburg\",\"country\":\"DEU\"}}");
    }

    /** The signed-in user's tokens, of the stub server's UserBackend. */
    LoginTokens login() {
        return ((HermesApplication) activity.getApplication()).getLoginService().getLogin();
    }

    void type(int id, String text) {
        ((TextView) find(id)).setText(text);
        idle();
    }

    /** The error a field's TextInputLayout shows, or null. */
    String error(int layoutId) {
        CharSequence error = ((TextInputLayout) find(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    /** Swipes the list row of the label to the right, as a finger does. */
    void swipeAway(ParcelLabel label) {
        ListView list = activity.findViewById(R.id.parcelLabels);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getItemAtPosition(list.getPositionForView(list.getChildAt(i))) == label) {
                row = list.getChildAt(i);
            }
        }
        if (row == null) {
            fail("no row shown for " + label.getJobNo());
        }
        float y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 30, MotionEvent.ACTION_MOVE, 5 + step * list.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, 5 + list.getWidth() * 0.8f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    void click(View view) {
        if (!view.isEnabled()) {
            fail("tapped a disabled button");
        }
        view.performClick();
        idle();
    }
}
