/*
 * Orders tracking items newest first by last-modified time, for the one filter it handles.
 * sortListByFilter dispatches on the filter. sortByLastModified first maps each dated item's
 * tracking id to its time in milliseconds. It then builds the result by insertion, asking
 * getPositionInSortedListByTime where each item belongs in the list built so far.
 */
package de.dallera.app.models.util;

import de.dallera.app.models.ShipmentFilter;
import de.dallera.app.models.TrackingItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class ShipmentFilters {
    private static final int SORT_ERROR = -1;
    public static final ShipmentFilters INSTANCE = new ShipmentFilters();

    private ShipmentFilters() {
    }

    // Index of the first entry older than the given item (or without a time); -1 means append at the end.
    private static int getPositionInSortedListByTime(Map<String, Long> lookUp, List<TrackingItem> list, TrackingItem trackingItem) {
        for (TrackingItem item : list) {
            Long itemTimeMills = lookUp.get(trackingItem.getTrackingId());
            Long entryTimeMills = lookUp.get(item.getTrackingId());
            // An item without a time is never placed before anything, so undated items keep their
            // input order at the tail.
            if (itemTimeMills == null) {
                return -1;
            } else {
                // Undated entries sit at the tail, so a dated item stops at the first of them.
                // Equal times fall through, which keeps input order. Example with times A=5, B=9,
                // undated C, D=7: the list grows as [A], [B,A], [B,A,C], [B,D,A,C].
                if (entryTimeMills == null) {
                    return list.indexOf(item);
                } else if (itemTimeMills > entryTimeMills) {
                    return list.indexOf(item);
                }
            }
        }
        return -1;
    }

    private static List<TrackingItem> sortByLastModified(List<TrackingItem> list) {
        Map<String, Long> lookUp = new HashMap<>();
        List<TrackingItem> sortedList = new ArrayList<>();
        for (TrackingItem item : list) {
            Date lastModified = item.getLastModified();
            if (lastModified != null) {
                String trackingId = item.getTrackingId();
                // A dated item with no tracking id aborts the whole sort with a
                // NullPointerException.
                if (trackingId == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                lookUp.put(trackingId, lastModified.getTime());
            }
        }
        for (TrackingItem item : list) {
            int position = getPositionInSortedListByTime(lookUp, sortedList, item);
            if (position == -1) {
                position = sortedList.size();
            }
            sortedList.add(position, item);
        }
        return sortedList;
    }

    public static List<TrackingItem> sortListByFilter(List<TrackingItem> items, ShipmentFilter filter) {
        Intrinsics.checkParameterIsNotNull(items, "items");
        Intrinsics.checkParameterIsNotNull(filter, "filter");
        List<TrackingItem> list = new ArrayList();
        // Any filter other than SORT_LAST_MODIFIED returns the fresh empty list, not the input
        // items.
        switch (filter) {
            case SORT_LAST_MODIFIED:
                list = sortByLastModified(items);
                break;
            default:
                break;
        }
        return list;
    }
}
