/*
 * Contract for tracking-item operations: loading items, history and expected delivery, adding,
 * removing and updating items, and refreshing them in the background. Most operations start work,
 * return a Task and deliver results later through Callback or ResultOrErrorCallback.
 * transformToTrackingHistory instead converts a Shipment synchronously, while
 * updateTrackingItemsInBackground and cancelUpdateInBackground return nothing.
 */
package de.dallera.app.services;

import android.app.Activity;

import de.dallera.app.models.ExpectedDeliveryItem;
import de.dallera.app.models.TrackingHistoryItem;
import de.dallera.app.models.TrackingItem;
import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.models.gson.shipments.Shipment;
import de.dallera.app.tasks.Task;
import de.dallera.app.tasks.nextgeneration.RestError;

import java.util.List;

public interface TrackingService {
    /**
     * Takes neither an Activity nor a callback, unlike the other Task-returning operations.
     */
    Task addOrUpdateTrackingItems(List<TrackingItem> list);

    void cancelUpdateInBackground();

    Task getExpectedDeliveryInBackground(Activity activity, String str, Callback<ExpectedDeliveryItem> callback);

    Task getTrackingHistoryInBackground(Activity activity, String str, Callback<List<TrackingHistoryItem>> callback);

    Task getTrackingItemsInBackground(Activity activity, String str, ResultOrErrorCallback<List<TrackingItem>, RestError<HermesValidationError>> resultOrErrorCallback);

    Task removeTrackingItems(Activity activity, List<TrackingItem> list, ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> resultOrErrorCallback);

    List<TrackingHistoryItem> transformToTrackingHistory(Shipment shipment);

    Task updateDescription(Activity activity, TrackingItem trackingItem, ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> resultOrErrorCallback);

    void updateTrackingItemsInBackground(Activity activity, boolean z, Callback<Boolean> callback);
}
