package de.dallera.app.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.dallera.app.HermesActivity;
import de.dallera.app.HermesApplication;
import de.dallera.app.R;
import de.dallera.app.services.DI;
import de.dallera.app.services.Login.LoginService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The app's main screen as it starts, driven the way a user does: the drawer's rows, the fields, the buttons. */
final class AccountApp {
    static final String ADMIN = "http://127.0.0.1:8787/admin/";
    final HermesActivity activity;

    AccountApp() throws Exception {
        forgetServices();
        activity = Robolectric.buildActivity(HermesActivity.class).setup().get();
        idle();
    }

    /** One process per application on a device: the services another test's application cached are dropped. */
    static void forgetServices() throws Exception {
        Field singletons = DI.class.getDeclaredField("singletons");
        singletons.setAccessible(true);
        ((Map<?, ?>) singletons.get(null)).clear();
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

    void signIn(String user, String password) {
        openAccountRow();
        type(R.id.userName, user);
        type(R.id.passWord, password);
        click(R.id.btnSignIn);
        waitUntil(() -> login().isSignedIn());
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
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    void confirm() {
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the app's calls answer on background threads. */
    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached; last dialog: " + dialog());
    }

    static String post(String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String admin(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ADMIN + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
