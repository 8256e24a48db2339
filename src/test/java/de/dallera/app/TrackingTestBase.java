package de.dallera.app;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.ClassRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import de.dallera.app.models.gson.account.LoginTokens;
import de.dallera.app.models.gson.account.UserProfile;
import de.dallera.app.services.DI;
import de.dallera.app.services.TrackingItemsStorageService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the tracking screen against the stub server (consent and kill switch are MainActivity's, so skipped). */
public abstract class TrackingTestBase {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    /** DI keeps its instances in statics, which outlive the application of the previous test in this JVM. */
    @Before
    public void resetServerAndRegistry() throws Exception {
        admin("/admin/reset", "{}");
        java.lang.reflect.Field singletons = DI.class.getDeclaredField("singletons");
        singletons.setAccessible(true);
        ((java.util.Map<?, ?>) singletons.get(null)).clear();
    }

    static HermesApplication app() {
        return (HermesApplication) RuntimeEnvironment.getApplication();
    }

    static TrackingItemsStorageService storage() {
        return DI.INSTANCE.get(TrackingItemsStorageService.class);
    }

    /** Signs in the stub server's user erika (partner id 1000001) with the tokens its login answers. */
    static void signIn() throws Exception {
        // the login flow stores the user name before it signs in
        app().getSharedPreferences("appData", 0).edit().putString("dalleRaLastKnownUsername", "erika").commit();
        String tokens = admin("/api/v2/users/login", "{\"username\":\"erika\",\"password\":\"Sommer2020\"}");
        app().getLoginService().setUserInformation(new Gson().fromJson(tokens, LoginTokens.class), new UserProfile());
    }

    static String token() {
        return app().getLoginService().getLogin().getAccessToken();
    }

    static HermesActivity start() {
        HermesActivity activity = Robolectric.buildActivity(HermesActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition gives a value (background requests answer on it). */
    static <T> T waitFor(Supplier<T> condition) {
        for (int i = 0; i < 200; i++) {
            idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met");
        return null;
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        AppStart.collectTexts(root, texts);
        return texts;
    }

    public static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null || message.getText().length() == 0 ? null : String.valueOf(message.getText());
    }

    /** POSTs to the stub server; returns the answer's body. */
    static String admin(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8787" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        String body = c.getResponseCode() < 400 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
        c.disconnect();
        return body;
    }

    static String get(String path, String user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8787" + path).openConnection();
        if (user != null) {
            c.setRequestProperty("Authorization", "Bearer " + user);
        }
        int code = c.getResponseCode();
        String body = new String((code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        c.disconnect();
        return body;
    }
}
