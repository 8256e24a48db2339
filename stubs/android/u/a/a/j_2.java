// Stand-in for the analytics SDK (obfuscated u.a.a.*): the tracker. j_2.f.a() gives the instance;
// d(context, config) initialises it, f(optOut, sendCurrentData) sets the opt-out flag (isOptOut() reads it), g(name, params)
// tracks a custom event and h(name, params) a custom page. Events and pages are kept in memory and
// logged; nothing is sent, and nothing is recorded while opted out or before d(...).
package u.a.a;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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

    /** A tracked event or page: its name and parameters. */
    private static final class Request {
        public final boolean page;
        public final String name;
        public final Map<String, String> parameters;

        Request(boolean page, String name, Map<String, String> parameters) {
            this.page = page;
            this.name = name;
            this.parameters = parameters;
        }
    }

    private k_2 config;
    private boolean optOut;
    private final List<Request> requests = new ArrayList<>();

    private j_2() {
    }

    public synchronized void d(Context context, k_2 config) {
        this.config = config;
        Log.d(TAG, "init " + config.trackIds + " " + config.trackDomain);
    }

    public synchronized void f(boolean optOut, boolean sendCurrentData) {
        this.optOut = optOut;
        if (optOut && !sendCurrentData) {
            requests.clear();
        }
        Log.d(TAG, "optOut=" + optOut);
    }

    public synchronized boolean isOptOut() {
        return optOut;
    }

    public void g(String eventName, Map<String, String> parameters) {
        record(false, eventName, parameters);
    }

    public void h(String pageName, Map<String, String> parameters) {
        record(true, pageName, parameters);
    }

    private synchronized void record(boolean page, String name, Map<String, String> parameters) {
        if (config == null || optOut) {
            return;
        }
        requests.add(new Request(page, name, new LinkedHashMap<>(parameters)));
        Log.d(TAG, (page ? "page " : "event ") + name + " " + parameters);
    }
}
