/*
 * Walks the tutorials of the parcel class, receiver and sender steps. It checks how many hints
 * each shows and how the receiver hints begin. walkTutorial collects the hints, and overlay finds
 * the tutorial layer among the step view's direct children.
 */
package de.dallera.app.labels;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.dallera.app.Harness;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;
import de.dallera.app.widgets.tutorial.layouts.InfoFrameLayout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A wizard step's tutorial button walks through that step's hints over the highlighted views. */
@RunWith(RobolectricTestRunner.class)
public class StepTutorialTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void tutorialButtonWalksThroughTheHintsOfTheClassReceiverAndSenderSteps() throws Exception {
        Harness.post("/admin/reset", null);
        LabelApp app = new LabelApp();
        app.startWizard();
        assertEquals(1, walkTutorial(app).size());
        app.chooseFirstClass();
        List<String> receiver = walkTutorial(app);
        assertEquals(Arrays.asList("Eine in die Zwischenablage", "Du kannst dir weitere", "Die letzten 5 Adressen"),
                Arrays.asList(receiver.get(0).substring(0, 26), receiver.get(1).substring(0, 21), receiver.get(2).substring(0, 22)));
        app.toSenderStep();
        assertEquals(1, walkTutorial(app).size());
    }

    /** Taps the step's tutorial button, then each hint's next arrow until the overlay is gone; returns the hints. */
    private static List<String> walkTutorial(LabelApp app) {
        ViewGroup step = (ViewGroup) app.top().requireView();
        app.tap(R.id.tutorialTabletButton);
        List<String> hints = new ArrayList<>();
        // The loop ends when no overlay is left. It also stops after ten hints, so an overlay that
        // never closes cannot loop forever.
        for (InfoFrameLayout info = overlay(step); info != null && hints.size() < 10; info = overlay(step)) {
            LinearLayout instruction = null;
            for (int i = 0; i < info.getChildCount(); i++) {
                if (info.getChildAt(i) instanceof LinearLayout) {
                    // There is no break, so the last LinearLayout child wins. If there is none,
                    // the text read below throws a NullPointerException.
                    instruction = (LinearLayout) info.getChildAt(i);
                }
            }
            hints.add(((TextView) instruction.getChildAt(0)).getText().toString());
            instruction.getChildAt(1).performClick();
            // Advancing the main looper by 300 ms lets delayed work after the click run before the
            // overlay is looked up again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        return hints;
    }

    private static InfoFrameLayout overlay(ViewGroup step) {
        for (int i = 0; i < step.getChildCount(); i++) {
            View child = step.getChildAt(i);
            if (child instanceof InfoFrameLayout) {
                return (InfoFrameLayout) child;
            }
        }
        return null;
    }
}
