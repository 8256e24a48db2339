package de.dallera.app;

import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import de.dallera.app.services.DI;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the main looper run while the app's background work answers, calls to the stub server, the DI registry. */
public final class Harness {
    private Harness() {
    }

    /** A condition; it may call the stub server. */
    public interface Condition<T> {
        T get() throws Exception;
    }

    /** Runs the tasks due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while (0.75 s), as the app's background requests to the stub server come back. */
    public static void settle() {
        for (int i = 0; i < 15; i++) {
            idle();
            sleep(50);
        }
        idle();
    }

    /** Runs the main looper until the condition gives a value other than null and false (at most 10 s) and returns it. */
    public static <T> T await(Condition<T> condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            T value;
            try {
                value = condition.get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met");
            }
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static String get(String path) {
        return http("GET", path, null, null);
    }

    public static String post(String path, String json) {
        return http("POST", path, json, null);
    }

    /** A request to the stub server on 127.0.0.1:8787 (path from its root; json and bearer token may be null): the answer's body, an error's too. */
    public static String http(String method, String path, String json, String bearer) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8787" + path).openConnection();
            c.setRequestMethod(method);
            if (bearer != null) {
                c.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Empties the DI registry: its instances live in statics, which outlive the application of the test before. */
    public static void clearRegistry() {
        try {
            Field singletons = DI.class.getDeclaredField("singletons");
            singletons.setAccessible(true);
            synchronized (DI.class) {
                ((Map<?, ?>) singletons.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
