/*
 * Sends a push subscription for a set of shipments to the REST backend and reports the outcome. In
 * onPreExecute the base task gets its accepted and failing status codes and a POST request. The
 * request body is the subscription with three notification preferences added. On success the
 * subscribed shipment ids are stored and counted against the requested ones, and then the caller's
 * result handler runs. On error only the error handler runs. Storage and callback are held through
 * weak references, so either may already be gone when the response arrives.
 */
package de.dallera.app.services.notifications;

import android.content.Context;
import android.util.Log;

import de.dallera.app.Config;
import de.dallera.app.models.gson.GsonRequestBody;
import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.models.notifications.PushSubscription;
import de.dallera.app.models.notifications.SubscriptionResponse;
import de.dallera.app.services.TrackingItemsStorageService;
import de.dallera.app.tasks.nextgeneration.HermesRestServiceTask;
import de.dallera.app.tasks.nextgeneration.RestError;

import java.lang.ref.WeakReference;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlin.collections.CollectionsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;

final class SubscriptionTask extends HermesRestServiceTask<SubscriptionResponse> {

    private final PushSubscription pushSubscription;
    private final WeakReference<TrackingItemsStorageService> shipmentStorage;
    /**
     * This is a weak reference only. If the caller keeps no strong reference to the callback, it
     * can be collected, and then neither handler is invoked.
     */
    private final WeakReference<ActionCallback<Function1<SubscriptionResponse, Unit>, Function1<RestError<HermesValidationError>, Unit>>> actionCallback;

    public final WeakReference<ActionCallback<Function1<SubscriptionResponse, Unit>, Function1<RestError<HermesValidationError>, Unit>>> getActionCallback() {
        return this.actionCallback;
    }

    public final PushSubscription getPushSubscription() {
        return this.pushSubscription;
    }

    @Override
    protected void onError(RestError<HermesValidationError> error) {
        Log.e("PUSH", "error while subscribing shipments");

        ActionCallback<Function1<SubscriptionResponse, Unit>, Function1<RestError<HermesValidationError>, Unit>> callback = this.actionCallback.get();
        if (callback != null) {
            // The error handler receives the RestError unchanged. Nothing is written to storage on
            // failure.
            Function1<RestError<HermesValidationError>, Unit> onError = callback.getOnError();
            if (onError != null) {
                onError.invoke(error);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        setSuccessResultCodes(200, 201);
        setErrorResultCodes(401, 403, 404, 500);

        // Appends to the subscription object's own preference list before serialization, so the
        // object passed in is changed as well.
        CollectionsKt.addAll(this.pushSubscription.getNotificationPreferences(), new String[]{
                "delivery.forecast",
                "delivery.delivery.sender",
                "delivery.delivery.receiver"
        });

        Request request = new Request.Builder()
                .post(new GsonRequestBody(this.pushSubscription))
                .url(Config.INSTANCE.getApiBaseUrlV2() + "notifications/subscription")
                .build();

        Log.d("PUSH", "start subscription request");

        setRequest(request);
    }

    @Override
    protected void onSuccess(SubscriptionResponse response) {
        int subscribedShipments;
        // A null response skips storage, logging and the result handler entirely.
        if (response != null) {
            TrackingItemsStorageService trackingItemsStorageService = this.shipmentStorage.get();
            if (trackingItemsStorageService != null) {
                // The subscribed list is stored exactly as returned, even if it is null.
                trackingItemsStorageService.setPushSubscription(response.getSuccessfullySubscribed());
            }

            // Example: 5 shipment ids requested and 3 returned as subscribed gives
            // notSubcribedShipments of 2. That logs "3 of 5" and then an error for 2 items. A null
            // list counts as 0 subscribed.
            int shipmentCount = this.pushSubscription.getShipmentIds().size();
            List<String> successfullySubscribed = response.getSuccessfullySubscribed();
            if (successfullySubscribed != null) {
                subscribedShipments = successfullySubscribed.size();
            } else {
                subscribedShipments = 0;
            }
            int notSubcribedShipments = shipmentCount - subscribedShipments;

            Log.d("PUSH", subscribedShipments + " of " + shipmentCount + " item(s) successfully subscribed");
            if (notSubcribedShipments > 0) {
                Log.e("PUSH", notSubcribedShipments + " item(s) weren't subscribed");
            }

            ActionCallback<Function1<SubscriptionResponse, Unit>, Function1<RestError<HermesValidationError>, Unit>> callback = this.actionCallback.get();
            if (callback != null) {
                Function1<SubscriptionResponse, Unit> onResult = callback.getOnResult();
                if (onResult != null) {
                    onResult.invoke(response);
                }
            }
        }
    }

    public SubscriptionTask(TrackingItemsStorageService shipmentStorage,
                            Context context,
                            OkHttpClient okHttpClient,
                            PushSubscription pushSubscription,
                            ActionCallback<Function1<SubscriptionResponse, Unit>, Function1<RestError<HermesValidationError>, Unit>> callback) {
        super(null, context, okHttpClient, SubscriptionResponse.class);

        this.pushSubscription = pushSubscription;
        this.shipmentStorage = new WeakReference<>(shipmentStorage);
        this.actionCallback = new WeakReference<>(callback);
    }
}
