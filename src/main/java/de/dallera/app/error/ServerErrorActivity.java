/*
 * Keeps a server-failure flag and the time it was recorded in the private "error.store"
 * preferences. The screen shown while that flag applies re-checks the server each time it resumes.
 * rememberErrorState sets the flag and stamps the current time, and eraseErrorState clears both.
 * isErrorState reads the flag unless remote config says to ignore it, and shouldRevalidate
 * compares the stamp with a remote cooldown. On resume the activity shows the stamp as a clock
 * time and asks HermesApplication whether the server is down. If it is not, the activity opens
 * HermesActivity and closes itself.
 */
package de.dallera.app.error;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.dallera.app.HermesActivity;
import de.dallera.app.HermesApplication;
import de.dallera.app.HermesBaseActivity;
import de.dallera.app.services.RemoteConfigService;
import de.dallera.app.util.KotlinUtilKt;
import de.dallera.app.util.RemoteConfigKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Activity showing that we currently have an technical issue on our servers.
 */
public final class ServerErrorActivity extends HermesBaseActivity {
    public static final class Companion {

        public final void eraseErrorState(Context context) {
            // Mode 0 is MODE_PRIVATE; resetting the timestamp to 0 makes lastErrorCheck return the
            // epoch date.
            SharedPreferences prefs = context.getSharedPreferences("error.store", 0);
            prefs.edit().putBoolean("error.store.state", false).putLong("error.store.last_check", 0L).apply();
        }

        public final boolean isErrorState(Context context) {
            // The remote switch overrides whatever flag is stored, so a stale error state can be
            // bypassed without clearing preferences.
            if(RemoteConfigService.Companion.shouldIgnoreErrorState()) {
                return false;
            } else {
                SharedPreferences prefs = context.getSharedPreferences("error.store", 0);
                return prefs.getBoolean("error.store.state", false);
            }
        }

        public final Date lastErrorCheck(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("error.store", 0);
            // A missing key yields 0, so an unset check time reads as the epoch.
            return new Date(prefs.getLong("error.store.last_check", 0L));
        }

        public final boolean shouldRevalidate(Context context) {
            Date lastCheck = this.lastErrorCheck(context);
            // The cooldown from remote config is divided by 60 before olderThan compares it with
            // the last check, e.g. a cooldown of 600 becomes 10.
            return KotlinUtilKt.olderThan(lastCheck,
                    RemoteConfigService.Companion.cooldownOf(RemoteConfigKey.cooldown_server_failure_check) / 60);
        }

        public final void rememberErrorState(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("error.store", 0);
            // The flag and the current time are written in one edit, so the stamp always marks
            // when the error was recorded.
            prefs.edit().putBoolean("error.store.state", true).putLong("error.store.last_check", (new Date()).getTime()).apply();
        }

        private Companion() {
        }

    }

    private static final String errorLastCheck = "error.store.last_check";
    public static final ServerErrorActivity.Companion Companion = new ServerErrorActivity.Companion();

    // Companion members that Kotlin code calls as statics of this class.
    public static void eraseErrorState(Context context) {
        Companion.eraseErrorState(context);
    }

    public static boolean isErrorState(Context context) {
        return Companion.isErrorState(context);
    }

    public static boolean shouldRevalidate(Context context) {
        return Companion.shouldRevalidate(context);
    }

    public static void rememberErrorState(Context context) {
        Companion.rememberErrorState(context);
    }

    private static final String errorState = "error.store.state";
    private static final String errorStore = "error.store";

    private final void showLastUpdateInfo() {
        // Formats with a 24-hour HH:mm pattern and appends "Uhr", e.g. a check at 14:05 shows
        // "14:05 Uhr".
        String time = (new SimpleDateFormat("HH:mm", Locale.GERMANY)).format(ServerErrorActivity.Companion.lastErrorCheck(this));
        TextView lastCheckTime = (TextView)this.findViewById(de.dallera.app.R.id.lastCheckTime);
        lastCheckTime.setText(time + " Uhr");
    }

    @Override
    public void onBackPressed() {
        // Back only closes this screen; it does not return to any screen beneath it.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slide-up animation is set before the content is inflated.
        this.overridePendingTransition(de.dallera.app.R.animator.slide_bottom_up, 0);
        this.setTheme(de.dallera.app.R.style.AppTheme_NoActionBar);
        this.setContentView(de.dallera.app.R.layout.activity_error);
        HermesApplication.Companion.forceOrientation(this);
        Button imprintButton = (Button)this.findViewById(de.dallera.app.R.id.imprintButton);
        imprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The imprint screen opens with no transition animation.
                ServerErrorActivity.this.startActivity(new Intent(ServerErrorActivity.this, ErrorImprintActivity.class));
                ServerErrorActivity.this.overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Application application = this.getApplication();
        // Without a HermesApplication no server check runs, and the error screen stays as it is.
        if(!(application instanceof HermesApplication)) {
            application = null;
        }

        HermesApplication hermesApplication = (HermesApplication)application;
        if(hermesApplication != null) {
            // The callback refreshes the shown time on every answer. If the server is reachable,
            // it starts the main activity and finishes this one so back does not return here.
            hermesApplication.isServerDown(new Function1<Boolean, Unit>() {

                @Override
                public Unit invoke(Boolean serverDown) {
                    // Bridges the boxed Boolean from the Kotlin function type to the primitive
                    // overload; unboxing a null would throw.
                    this.invoke(serverDown.booleanValue());
                    return Unit.INSTANCE;
                }

                public final void invoke(boolean serverDown) {
                    ServerErrorActivity.this.showLastUpdateInfo();
                    if(!serverDown) {
                        ServerErrorActivity.this.startActivity(new Intent(ServerErrorActivity.this, HermesActivity.class));
                        ServerErrorActivity.this.finish();
                    }

                }
            });
        }

    }
}
