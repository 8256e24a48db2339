/*
 * Drives HermesActivity as a user would, for the account tests. The constructor clears Harness's
 * registry and then builds and sets up the activity. The view helpers act on views by id, and each
 * click idles the looper. The dialog helpers search the shown dialogs from newest to oldest for
 * alerts.
 */
package de.dallera.app.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import de.dallera.app.Harness;
import de.dallera.app.HermesActivity;
import de.dallera.app.HermesApplication;
import de.dallera.app.R;
import de.dallera.app.services.Login.LoginService;

import static de.dallera.app.Harness.await;
import static de.dallera.app.Harness.idle;

/** The app's main screen as it starts, driven the way a user does: the drawer's rows, the fields, the buttons. */
final class AccountApp {
    final HermesActivity activity;

    /**
     * Clearing the registry before building means the activity's setup runs against a fresh
     * registry.
     */
    AccountApp() throws Exception {
        Harness.clearRegistry();
        activity = Robolectric.buildActivity(HermesActivity.class).setup().get();
        idle();
    }

    LoginService login() {
        return ((HermesApplication) activity.getApplication()).getLoginService();
    }

    Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    void click(int id) {
        click(activity.findViewById(id));
    }

    void click(View view) {
        view.performClick();
        idle();
    }

    void openAccountRow() {
        click(R.id.menuAccountItem);
    }

    /**
     * Fills both fields in the account screen, taps sign-in and waits until LoginService reports
     * the user signed in.
     */
    void signIn(String user, String password) {
        openAccountRow();
        type(R.id.userName, user);
        type(R.id.passWord, password);
        click(R.id.btnSignIn);
        await(() -> login().isSignedIn());
    }

    /** The message of the newest alert shown (progress dialogs left out), or null. */
    static String dialog() {
        AlertDialog alert = alert();
        if (alert == null) {
            return null;
        }
        TextView message = alert.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            // ProgressDialog is a subclass of AlertDialog, so it has to be excluded explicitly.
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /**
     * Expects an alert to be showing; it taps the positive button and idles.
     */
    void confirm() {
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
