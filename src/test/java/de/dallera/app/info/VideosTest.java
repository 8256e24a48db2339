/*
 * Opens the videos screen and checks its title and the playlist URL its web view loaded. It then
 * plays the page going full screen by calling the chrome client's onShowCustomView with a plain
 * View and a callback that records its call. The fragment must attach that view to the activity's
 * content frame, report full screen and hide the action bar. Back must then run the callback,
 * detach the view, show the action bar again and keep the videos fragment as content.
 */
package de.dallera.app.info;

import android.view.View;
import android.view.ViewGroup;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dallera.app.Harness;
import de.dallera.app.HermesActivity;
import de.dallera.app.R;
import de.dallera.app.Screens;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.VideosFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job: the remote-config playlist in a web view; full screen, and Back leaves full screen first. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void playlistPlaysAndBackLeavesFullScreenFirst() {
        HermesActivity activity = Screens.open("videos");
        VideosFragment videos = (VideosFragment) Screens.content(activity);
        assertEquals("Videos", activity.getSupportActionBar().getTitle().toString());
        assertEquals("https://www.youtube.com/playlist?list=PLRrGAQNM_E2vc8HQkpsCE3vcch_kY3oXt",
                Screens.web(activity, R.id.videos).getLastLoadedUrl());

        View player = new View(activity);
        // A one-element array lets the lambda set a flag, since a lambda can only capture
        // effectively final locals.
        boolean[] hidden = {false};
        Screens.web(activity, R.id.videos).getWebChromeClient().onShowCustomView(player, () -> hidden[0] = true);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(content, player.getParent());
        assertTrue(videos.isFullScreen());
        assertFalse(activity.getSupportActionBar().isShowing());

        // Back is handled by the fragment first; settle runs what the press posted before the
        // checks.
        activity.onBackPressed();
        Harness.settle();
        assertTrue(hidden[0]);
        assertEquals(null, player.getParent());
        assertFalse(videos.isFullScreen());
        assertTrue(activity.getSupportActionBar().isShowing());
        // The same fragment instance is still shown, so Back only left full screen and did not
        // navigate away.
        assertSame(videos, Screens.content(activity));
    }
}
