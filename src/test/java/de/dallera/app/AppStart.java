/*
 * Boots the app under Robolectric as a device would and walks its screens. start() launches the
 * stub server on port 8787 and resolves the launcher intent. It then loops: it builds each
 * activity from the current intent, drains the main looper with idle(), prints and snapshots the
 * screen through show() and collectTexts(), and takes the next intent that the activity or the
 * application started. The loop ends when nothing was started, when the intent's class cannot be
 * loaded, or after MAX_SCREENS screens. A finally block stops the server, so the port is free
 * again even when a screen throws.
 */
package de.dallera.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import de.dallera.stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (README): starts the stub server, lets Robolectric create the application that the
 * manifest declares, starts the launcher activity, runs the main looper, follows every activity the app starts,
 * and prints what each screen shows, saving a PNG of each under target/screens/.
 * Not a test (its name matches no Surefire pattern); run it with {@code mvn test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Caps the walk so that two activities starting each other cannot loop forever; with 8, a
     * ninth started activity is never built.
     */
    private static final int MAX_SCREENS = 8;

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(8787);
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("application: " + app.getClass().getName());
            // A null here means the manifest declares no launcher activity, so there is nothing to
            // walk.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) {
                System.out.println("no launcher activity in the manifest");
                return;
            }
            Intent next = launch;
            for (int screen = 1; next != null && screen <= MAX_SCREENS; screen++) {
                // An intent without a component gives a null name, which ends the walk below as
                // "not built yet".
                String name = next.getComponent() != null ? next.getComponent().getClassName() : null;
                Class<? extends Activity> type = activityClass(name);
                if (type == null) {
                    System.out.println("screen " + screen + ": " + name + " is not built yet");
                    return;
                }
                // setup() runs create, start, resume and the first layout, so the screen has its
                // views before idle() lets background replies arrive.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
                idle();
                Activity activity = controller.get();
                show(screen, activity);
                // The latest dialog may belong to this screen or, if it is still showing, to an
                // earlier one; the isShowing check skips dismissed dialogs.
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    List<String> texts = new ArrayList<>();
                    collectTexts(dialog.getWindow().getDecorView(), texts);
                    System.out.println("    dialog: " + texts);
                }
                // The activity's own queue is checked first. An activity started through the
                // application context lands in the application's queue instead, hence the
                // fallback.
                next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    next = shadowOf(app).getNextStartedActivity();
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Returns null both when no class of that name is on the classpath and when name is null,
     * since Class.forName throws NullPointerException for null.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Runs the main looper twenty times with 100 ms pauses, about two seconds in all, so that
     * replies from threads talking to the stub server have time to post back. The last idle() runs
     * whatever arrived during the final sleep.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void show(int screen, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("screen " + screen + ": " + activity.getClass().getName()
                + " title=\"" + activity.getTitle() + "\"");
        for (String text : texts) {
            System.out.println("    " + text);
        }
        // Files are named by screen number and simple class name, e.g. 1-MainActivity.png for a
        // first screen of that class; mkdirs is harmless when the folder exists.
        File png = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        // A root that was never laid out reports 0 for a side, which gets a fallback of 480 or
        // 800. For example, width 1080 with height 0 gives 1080 x 800, and the view is then
        // measured and laid out at exactly that size so draw() has bounds.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    -> " + png.getPath());
    }

    /**
     * Walks the tree depth-first in child order. An invisible or gone view is skipped together
     * with its whole subtree. Every visible TextView, including buttons and edit fields, adds its
     * trimmed text unless that text is blank.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
