/*
 * Serves news items from the server and builds NewsService instances as an app start does. It
 * checks which items are listed, their order, the unread count, and what carries over to the next
 * start. day makes the numbers for the date windows, item builds one entry, serve posts the
 * entries as a JSON array, and ids reads back the listed ids in order.
 */
package de.dallera.app.news;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.dallera.app.Harness;
import de.dallera.app.StubServerRule;
import de.dallera.app.models.NewsItem;
import de.dallera.app.services.NewsService;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules of the news store: the visibility window, the order, read flags and deleted ids. */
@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    private static long day(int offset) {
        // BASIC_ISO_DATE gives eight digits, year then month then day. Parsed as a long, a later
        // day is therefore a larger number.
        return Long.parseLong(LocalDate.now().plusDays(offset).format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    private static JsonObject item(int id, long start, long end) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("type", "NEWS");
        item.addProperty("title", "Neuigkeit " + id);
        item.addProperty("message", "Text " + id);
        item.addProperty("startDate", start);
        item.addProperty("endDate", end);
        return item;
    }

    private static void serve(JsonObject... items) throws Exception {
        JsonArray news = new JsonArray();
        Arrays.stream(items).forEach(news::add);
        Harness.post("/admin/news", news.toString());
    }

    /** A news store as the next app start makes it, after one answer of the server. */
    private static NewsService loaded() {
        Application app = RuntimeEnvironment.getApplication();
        // A new instance per call stands for a new app start, which the end of the second test
        // relies on.
        NewsService news = new NewsService(app, new OkHttpClient(), "7.0.2");
        news.getNewsItemsInBackground();
        Harness.settle();
        return news;
    }

    private static List<Integer> ids(NewsService news) {
        List<Integer> ids = new ArrayList<>();
        news.getNewsItems().forEach(item -> ids.add(item.getId()));
        return ids;
    }

    @Test
    public void onlyItemsInsideTheirWindowAreListedAndCountedNewestFirst() throws Exception {
        long now = System.currentTimeMillis();
        // Item 3's window is in epoch milliseconds, from one minute back to 1.5 seconds ahead. The
        // other windows use day numbers, and item 2 only starts two days from now.
        serve(item(1, day(-3), day(3)), item(2, day(2), day(9)), item(3, now - 60_000, now + 1_500), item(4, day(-1), day(1)));
        NewsService news = loaded();
        assertEquals(Arrays.asList(3, 4, 1), ids(news)); // 2 starts the day after tomorrow
        assertEquals(3, news.getUnreadCount());

        // Sleeps until 100 ms past item 3's end at now + 1500. Math.max keeps the argument at zero
        // if loading already took longer, since a negative sleep throws.
        Thread.sleep(Math.max(0, now + 1_600 - System.currentTimeMillis()));
        assertEquals(Arrays.asList(4, 1), ids(news)); // 3 has just ended
        assertEquals(2, news.getUnreadCount());
    }

    @Test
    public void deletedIdsStayOutReadFlagsStayAndDroppedItemsGo() throws Exception {
        serve(item(1, day(-3), day(3)), item(2, day(-2), day(3)), item(3, day(-1), day(3)));
        NewsService news = loaded();
        // With starts three, two and one days back, the list reads 3, 2, 1, so index 2 is item 1.
        NewsItem first = news.getNewsItems().get(2);
        assertEquals(1, first.getId());
        news.deleteNewsItems(Arrays.asList(first));
        news.markItemsAsRead(Arrays.asList(news.getNewsItems().get(0)));
        news.getNewsItemsInBackground();
        Harness.settle();
        assertEquals(Arrays.asList(3, 2), ids(news));

        // the next start: the server drops 2 and still sends 1
        serve(item(1, day(-3), day(3)), item(3, day(-1), day(3)));
        NewsService next = loaded();
        assertEquals(Arrays.asList(3), ids(next));
        // Item 3 keeps its read flag in the new instance, and deleted item 1 stays out although
        // the server still sends it.
        assertTrue(next.getNewsItems().get(0).isRead());
        assertEquals(0, next.getUnreadCount());
    }
}
