// Stand-in for the analytics SDK (obfuscated u.a.a.*): the tracker. j_2.f.a() gives the instance;
// d(context, config) initialises it, f(optOut, sendCurrentData) sets the opt-out flag (isOptOut() reads it; it is kept
// in the preferences "caldalin.settings" under "optOut"), g(name, params) tracks a custom event and h(name, params) a
// custom page. Events and pages go to RequestStore, which keeps them in the SDK's Room storage and sends them to the
// track domain; nothing is tracked while opted out or before d(...).
package u.a.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public final class j_2 {
    private static final String TAG = "Caldalin";

    public static final Companion f = new Companion();

    public static final class Companion {
        private final j_2 instance = new j_2();

        private Companion() {
        }

        public j_2 a() {
            return instance;
        }
    }

    private k_2 config;
    private boolean optOut;
    private SharedPreferences settings;
    private RequestStore store;

    private j_2() {
    }

    public synchronized void d(Context context, k_2 config) {
        this.config = config;
        settings = context.getSharedPreferences("caldalin.settings", Context.MODE_PRIVATE);
        optOut = settings.getBoolean("optOut", false);
        store = new RequestStore(context.getApplicationContext(), config);
        Log.d(TAG, "init " + config.trackIds + " " + config.trackDomain);
    }

    public synchronized void f(boolean optOut, boolean sendCurrentData) {
        this.optOut = optOut;
        if (settings != null) {
            settings.edit().putBoolean("optOut", optOut).apply();
        }
        if (optOut && store != null) {
            store.flush(sendCurrentData);
        }
        Log.d(TAG, "optOut=" + optOut);
    }

    public synchronized boolean isOptOut() {
        return optOut;
    }

    public void g(String eventName, Map<String, String> parameters) {
        record("event", eventName, parameters);
    }

    public void h(String pageName, Map<String, String> parameters) {
        record("page", pageName, parameters);
    }

    private synchronized void record(String kind, String name, Map<String, String> parameters) {
        if (config == null || optOut) {
            return;
        }
        store.add(kind, name, parameters);
        Log.d(TAG, kind + " " + name + " " + parameters);
    }
}
