/*
 * Keeps a local list of news items, stored in SharedPreferences as JSON, plus the ids the user has
 * deleted, stored as a space-separated string. The init block loads both keys. Deleting, marking
 * read and a successful server sync each change the list in memory. Only when something changed do
 * they call writeState and then notifyListeners, in that order. getNewsItems gives a filtered,
 * sorted, read-only snapshot, and unreadCount is built on that snapshot.
 */
package de.dallera.app.services

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import de.dallera.app.Config
import de.dallera.app.models.NewsItem
import de.dallera.app.models.gson.GsonUtil
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.HermesRestServiceTask
import de.dallera.app.tasks.nextgeneration.RestError
import java.io.Serializable
import java.util.Collections
import okhttp3.OkHttpClient
import okhttp3.Request

class NewsService(private val context: Context, private val okHttpClient: OkHttpClient, private val version: String) {
    private val listeners = ArrayList<NewsService.ServiceListener>()
    private val preferences: SharedPreferences = context.getSharedPreferences(NewsService::class.java.name, 0)
    private val newsItems = ArrayList<NewsItem>()
    /**
     * Assigned in init; server sync skips ids in this set so they never come back, and nothing
     * shown ever removes an id.
     */
    private val deletedIds: MutableSet<Int>

    /**
     * Linear scan that returns the first item with a matching id, or null.
     */
    private fun findNewsItemById(id: Int): NewsItem? {
        newsItems.forEach {
            if (it.id == id) return it
        }

        return null
    }

    private fun notifyListeners() {
        // Iterates over a copy so a listener can add or remove listeners during its callback
        // without a ConcurrentModificationException.
        ArrayList(listeners).forEach { it.onServiceUpdate(this) }
    }

    init {
        val gson = GsonUtil.createGson()
        // A missing key falls back to "[]", which gives an empty list on first start.
        newsItems.addAll(gson.fromJson<Array<NewsItem>>(preferences.getString(NEWS_ITEMS_KEY, "[]"), Array<NewsItem>::class.java).toList())
        val deletedNewsIds = preferences.getString(DELETED_NEWS_KEY, "")
        // An empty string becomes an empty set, see convertStringToIds.
        deletedIds = convertStringToIds(deletedNewsIds!!)
    }

    private fun writeState() {
        val editor = preferences.edit()
        val gson = GsonUtil.createGson()
        editor.putString(NEWS_ITEMS_KEY, gson.toJson(newsItems))
        editor.putString(DELETED_NEWS_KEY, convertIdsToString(deletedIds))
        // apply() writes asynchronously; the in-memory state is already current for callers.
        editor.apply()
    }

    fun addServiceListener(listener: NewsService.ServiceListener) {
        listeners.add(listener)
    }

    /**
     * Items are matched by id, not by identity; ids not held locally are ignored and are not
     * recorded as deleted.
     */
    fun deleteNewsItems(deletedNewsItems: Collection<NewsItem>) {
        var updated = false

        deletedNewsItems.forEach {
            val foundItem = findNewsItemById(it.id)
            if (foundItem != null) {
                deletedIds.add(foundItem.id)
                newsItems.remove(foundItem)
                updated = true
            }
        }

        if (updated) {
            writeState()
            notifyListeners()
        }
    }

    fun getNewsItems(): List<NewsItem> {
        val now = System.currentTimeMillis()

        val itmes = ArrayList<NewsItem>(newsItems.size)

        newsItems.forEach {
            // The window is half-open: with startDate 1000 and endDate 2000 the item is visible
            // for now values 1000 through 1999.
            if (it.startDate <= now && now < it.endDate) {
                itmes.add(it)
            }
        }

        // Newest start first: o1.startDate 5 and o2.startDate 9 give a timeDiff of 4, so the
        // result is 1 and o1 sorts after o2. Returning the sign instead of timeDiff avoids
        // truncating a Long to Int.
        itmes.sortWith (Comparator { o1, o2 ->
            val timeDiff = o2.startDate - o1.startDate
            if (timeDiff == 0L) {
                return@Comparator 0
            } else if (timeDiff < 0) {
                return@Comparator -1;
            } else {
                return@Comparator 1
            }
        })

        // Only the list is read-only; its elements are the same NewsItem objects the service
        // stores.
        return Collections.unmodifiableList(itmes)
    }

    fun getNewsItemsInBackground(): Task {
        Log.d("News", "start loading")
        val task = object : HermesRestServiceTask<NewsContainer>(null, context, okHttpClient, NewsContainer::class.java) {
            // Errors leave the state untouched and notify nobody.
            override fun onError(error: RestError<HermesValidationError>) {

            }

            override fun onSuccess(container: NewsService.NewsContainer?) {
                if (container?.news != null) {
                    val newNews = container.news!!
                    // Starts with every local id; each id the server sends is removed below, so
                    // the ids left over are those the server dropped.
                    val oldNewsIds = HashSet<Int>()

                    newsItems.forEach { oldNewsIds.add(it.id) }

                    var updated = false

                    newNews.forEach {
                        oldNewsIds.remove(it.id)

                        if (!deletedIds.contains(it.id)) {
                            val oldItem = findNewsItemById(it.id)
                            if (oldItem != null) {
                                // Only these fields decide whether an item changed. On a change
                                // the server's object replaces the local one, so fields such as
                                // isRead come from the server copy.
                                if (saveEquals(oldItem.title, it.title) &&
                                                saveEquals(oldItem.message, it.message) &&
                                                saveEquals(oldItem.url, it.url) &&
                                                oldItem.startDate == it.startDate &&
                                                oldItem.endDate == it.endDate) {
                                    // Acts like continue: an unchanged item does not set updated.
                                    return@forEach
                                }

                                newsItems[newsItems.indexOf(oldItem)] = it
                            } else {
                                newsItems.add(it)
                            }

                            updated = true
                        }
                    }

                    // Items no longer delivered by the server are removed locally
                    oldNewsIds
                            .mapNotNull { findNewsItemById(it) }
                            .forEach {
                                newsItems.remove(it)
                                updated = true
                            }

                    if (updated) {
                        writeState()
                        notifyListeners()
                    }

                    Log.d("News", "stop loading")
                }
            }
        }

        // Only status 200 counts as success; 400, 404 and 500 go to onError.
        task.setSuccessResultCodes(200)
        task.setErrorResultCodes(400, 404, 500)

        val request = Request.Builder()
            .get()
            .url(Config.apiBaseUrlV2 + "information/v2?type=NEWS")
            .addHeader("os", "android")
            .addHeader("osVersion", Build.VERSION.RELEASE)
            .addHeader("appVersion", version.replace(".beta", ""))
            .build()

        task.setRequest(request)

        val coroutine = task.execute()

        return Task.wrap(coroutine)
    }

    val unreadCount: Int
        get() {
            var count = 0
            // Counts only items that getNewsItems currently shows, so expired or future items
            // never count.
            getNewsItems().forEach { if (!it.isRead) count++ }
            return count
        }

    fun markItemsAsRead(readNewsItems: Collection<NewsItem>) {
        var updated = false

        readNewsItems.forEach {
            val foundItem = findNewsItemById(it.id)
            // Items that are already read do not set updated, which avoids a needless write and
            // notification.
            if (foundItem != null && !foundItem.isRead) {
                foundItem.isRead = true
                updated = true
            }
        }

        if (updated) {
            writeState()
            notifyListeners()
        }
    }

    fun removeServiceListener(listener: NewsService.ServiceListener) {
        listeners.remove(listener)
    }

    interface ServiceListener {
        fun onServiceUpdate(service: NewsService)
    }

    /**
     * Gson target for the response body; news stays null if the field is absent, and onSuccess
     * then does nothing.
     */
    private inner class NewsContainer : Serializable {
        internal var news: Array<NewsItem>? = null
    }

    companion object {
        private const val NEWS_ITEMS_KEY = "newsItems"
        private const val DELETED_NEWS_KEY = "deleted"

        private fun convertStringToIds(string: String): MutableSet<Int> {
            val result = HashSet<Int>()

            if (string.isNotEmpty()) {
                // Expects the format that convertIdsToString writes, e.g. "3 7" gives {3, 7};
                // parseInt throws on a token that isn't a number.
                val ids = string.split(Regex(" ")).dropLastWhile { it.isEmpty() }.toTypedArray()

                ids.forEach { result.add(Integer.parseInt(it)) }
            }

            return result
        }

        private fun convertIdsToString(ids: Set<Int>): String {
            val builder = StringBuilder()

            ids.forEach {
                // Puts a separator before every id except the first, so {3, 7} gives "3 7" and an
                // empty set gives "".
                if (builder.isNotEmpty()) {
                    builder.append(" ")
                }

                builder.append(it)
            }

            return builder.toString()
        }

        private fun saveEquals(o1: Any?, o2: Any?): Boolean {
            // Kotlin's == is null-safe, so two nulls are equal and null against a value is not.
            return o1 == o2
        }
    }
}
