/*
 * Collects keyed download tasks with their URLs, starts each one with a GET request that carries a
 * Cache-Control max-stale header, and gathers the results by key. Once one result has arrived for
 * each registered task, it hands the whole map to the callback. Tasks must be registered with
 * addDownloadTask before executeAllTasks runs. Results come back through retrieveSingleResult,
 * which finds each key by the identity of the task object. cancel cancels every registered task,
 * forgets all registrations, and then runs Task's cancellation of subtasks.
 */
package de.dallera.app.tasks;

import android.text.TextUtils;

import de.dallera.app.tasks.nextgeneration.AbstractRestServiceTask;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

/**
 * MultipleDownloadTaskDispatcher retrieves multiple objects of the same type from network
 */
public final class MultipleDownloadTaskDispatcher<Result> extends Task {

    /**
     * Called once, when every registered task has reported; the map passed in is the dispatcher's
     * own resultMap, handed over directly.
     */
    public interface Callback<T> {
        void onAllLoaded(Map<String, ? extends T> results);
    }

    /**
     * These two maps share their keys; this one is also what addDownloadTask checks for duplicate
     * keys.
     */
    private final HashMap<String, String> keyToUrlMap = new HashMap<>();
    private final HashMap<String, AbstractRestServiceTask<Result, ?>> keyToTaskMap = new HashMap<>();
    private final HashMap<String, Result> resultMap = new HashMap<>();

    private Callback<Result> callback;

    public MultipleDownloadTaskDispatcher() {
    }

    /**
     * Rejects a null or empty key or url, and any key added a second time. The task itself is
     * stored exactly as given.
     */
    public final void addDownloadTask(String key, String url, AbstractRestServiceTask<Result, ?> downloadTask) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("key must not be null or empty");
        }
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url must not be null or empty");
        }
        if (keyToUrlMap.containsKey(key)) {
            throw new IllegalArgumentException("key \"" + key + "\" may be only added once");
        }

        keyToUrlMap.put(key, url);
        keyToTaskMap.put(key, downloadTask);
    }

    @Override
    public void cancel() {
        for (AbstractRestServiceTask<Result, ?> task : keyToTaskMap.values()) {
            // The true argument asks each task to interrupt its work if it is already running.
            task.cancel(true);
        }
        // resultMap is not cleared. After a cancel, a late call to retrieveSingleResult sees zero
        // tasks, so the size check throws IllegalStateException.
        keyToUrlMap.clear();
        keyToTaskMap.clear();
        super.cancel();
    }

    public final void executeAllTasks(Callback<Result> callback) {
        // Stored before any task starts, so retrieveSingleResult can reach it when the last result
        // arrives.
        this.callback = callback;

        for (String key : keyToUrlMap.keySet()) {
            String url = keyToUrlMap.get(key);
            AbstractRestServiceTask<Result, ?> downloadTask = keyToTaskMap.get(key);
            if (downloadTask != null) {

                // max-stale is in seconds, so 1800 lets an HTTP cache serve a response up to 30
                // minutes past its expiry.
                long maxStale = 1800; // 30 minutes

                if (url == null) {
                    url = "";
                }
                Request.Builder requestBuilder = new Request.Builder().get().url(url);
                requestBuilder.addHeader("Cache-Control", "max-stale=" + maxStale);
                Request request = requestBuilder.build();

                downloadTask.setRequest(request);

                downloadTask.execute();
            }
        }
    }

    /**
     * Accepts exactly one result per registered task and throws if there are more results than
     * tasks, if the task is unknown, or if the task has already reported. Example: with 3 tasks,
     * the third distinct result brings the size to 3 == 3 and fires the callback; a fourth call
     * fails the first size check.
     */
    public final void retrieveSingleResult(AbstractRestServiceTask<Result, ?> downloadTask, Result result) {
        if (resultMap.size() >= keyToTaskMap.size()) {
            throw new IllegalStateException("Retrieving more results than tasks. This should not happen.");
        }

        String key = findKeyForDownloadTask(downloadTask);
        if (key == null) {
            throw new IllegalArgumentException("can not retrieve a result for an unknown task");
        }

        if (resultMap.containsKey(key)) {
            throw new IllegalArgumentException("Retrieving more than one result for a single tasks (" + key + "). This should not happen.");
        }

        resultMap.put(key, result);

        if (resultMap.size() == keyToTaskMap.size()) {
            if (callback != null) {
                callback.onAllLoaded(resultMap);
            }
        }
    }

    /**
     * Scans linearly and compares by reference (==), not equals(). It returns null when the task
     * was never registered.
     */
    private String findKeyForDownloadTask(AbstractRestServiceTask<Result, ?> downloadTask) {
        String key = null;
        for (Map.Entry<String, AbstractRestServiceTask<Result, ?>> taskEntry : keyToTaskMap.entrySet()) {
            if (taskEntry.getValue() == downloadTask) {
                key = taskEntry.getKey();
                break;
            }
        }
        return key;
    }
}
