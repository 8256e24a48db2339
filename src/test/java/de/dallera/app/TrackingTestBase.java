package de.dallera.app;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.dallera.app.models.gson.account.LoginTokens;
import de.dallera.app.models.gson.account.UserProfile;
import de.dallera.app.services.DI;
import de.dallera.app.services.TrackingItemsStorageService;

/** Starts the tracking screen against the stub server (consent and kill switch are MainActivity's, so skipped). */
public abstract class TrackingTestBase {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Before
    public void resetServerAndRegistry() throws Exception {
        Harness.post("/admin/reset", "{}");
        Harness.clearRegistry();
    }

    /** The activities a test started end with it: their receivers would take the next test's broadcasts (LocalBroadcastManager is process-wide). */
    @After
    public void pauseStartedActivities() {
        for (ActivityController<HermesActivity> activity : STARTED) {
            activity.pause();
        }
        STARTED.clear();
    }

    private static final List<ActivityController<HermesActivity>> STARTED = new ArrayList<>();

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
        String tokens = Harness.post("/api/v2/users/login", "{\"username\":\"erika\",\"password\":\"Sommer2020\"}");
        app().getLoginService().setUserInformation(new Gson().fromJson(tokens, LoginTokens.class), new UserProfile());
    }

    static String token() {
        return app().getLoginService().getLogin().getAccessToken();
    }

    static HermesActivity start() {
        STARTED.add(Robolectric.buildActivity(HermesActivity.class).setup());
        Harness.idle();
        return STARTED.get(STARTED.size() - 1).get();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        Harness.idle();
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
}
