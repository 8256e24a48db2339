/*
 * Drives the news screen against the class's stub server: it opens the list, checks the unread
 * badge, opens the first item's detail, marks all read, then deletes one item in edit mode and
 * refetches from the server. The steps must run in this order. The badge drops from 3 to 2 only
 * because the detail was opened first, and the mark-as-read button is checked for being disabled
 * only after its click. Each navigation is followed by Harness.settle before anything is asserted
 * about the screen it leads to.
 */
package de.dallera.app.news;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import de.dallera.app.Harness;
import de.dallera.app.HermesActivity;
import de.dallera.app.HermesApplication;
import de.dallera.app.R;
import de.dallera.app.Screens;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.news.NewsDetailFragment;
import de.dallera.app.models.NewsItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Job: news from the server with an unread badge; open one, mark all read, delete for good. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * As a ClassRule, the stub server is started once around the whole class rather than once per
     * test method.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void newsListOpensAnItemMarksAllReadAndDeletesForGood() {
        HermesActivity activity = Screens.open("news");
        TextView badge = activity.findViewById(R.id.newsBadge);
        ListAdapter list = ((ListView) activity.findViewById(R.id.newsList)).getAdapter();
        assertEquals(3, list.getCount()); // the fourth item of the stub server has ended
        assertEquals("3", badge.getText().toString());
        assertEquals("Versand zu den Feiertagen", ((NewsItem) list.getItem(0)).getTitle());

        ListView rows = activity.findViewById(R.id.newsList);
        // The tap uses a freshly built view for row 0 and position 0, the row whose title was just
        // checked.
        rows.performItemClick(list.getView(0, null, rows), 0, 0);
        Harness.settle();
        assertTrue(Screens.content(activity) instanceof NewsDetailFragment);
        // The detail page is loaded with the HTML assets folder as base URL, so the relative
        // stylesheet link asserted below resolves inside that folder.
        LoadDataWithBaseURL detail = Screens.web(activity, R.id.newsDetail).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/html/", detail.baseUrl);
        assertTrue(detail.data, detail.data.contains("<h1>Versand zu den Feiertagen</h1>"));
        assertTrue(detail.data.contains("href=\"style.css\""));
        // Viewing one item lowers the unread count from 3 to 2, so opening a detail counts as
        // reading it.
        assertEquals("2", badge.getText().toString());

        // Going back to the list is needed because the markAsRead button is clicked on that
        // screen.
        activity.getSupportFragmentManager().popBackStackImmediate();
        Harness.settle();
        activity.findViewById(R.id.markAsRead).performClick();
        assertEquals(View.GONE, badge.getVisibility());
        assertFalse(activity.findViewById(R.id.markAsRead).isEnabled());

        rows = activity.findViewById(R.id.newsList);
        // Edit mode must show the requester view before a row's delete checkbox is ticked;
        // deleting one checked row takes the count from 3 to 2.
        activity.findViewById(R.id.edit).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.requester).getVisibility());
        ((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.deleteCheckbox)).setChecked(true);
        activity.findViewById(R.id.delete).performClick();
        assertEquals(2, rows.getAdapter().getCount());

        // the server still sends it, but it stays deleted
        ((HermesApplication) activity.getApplication()).getNewsService().getNewsItemsInBackground();
        Harness.settle();
        assertEquals(2, rows.getAdapter().getCount());
        // Together the two checks show that the item with id 3 is the one deleted, and that the
        // refetch did not bring it back in either remaining row.
        assertNotEquals(3, ((NewsItem) rows.getAdapter().getItem(0)).getId());
        assertNotEquals(3, ((NewsItem) rows.getAdapter().getItem(1)).getId());
    }
}
