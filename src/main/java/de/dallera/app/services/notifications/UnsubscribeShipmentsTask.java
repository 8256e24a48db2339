/*
 * Asks the backend, with a DELETE carrying a PushUnsubscription body, to remove push subscriptions
 * for shipments. It then clears local subscription state only for the shipments the response
 * reports as deleted. Success codes here are 200 and 204 rather than 201. Failures are only logged
 * and leave stored subscriptions untouched. The storage service is held weakly, so nothing is
 * cleared if it has been collected.
 */
package de.dallera.app.services.notifications;

import android.content.Context;
import android.util.Log;

import de.dallera.app.Config;
import de.dallera.app.models.gson.GsonRequestBody;
import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.models.notifications.PushUnsubscription;
import de.dallera.app.models.notifications.UnsubscriptionResponse;
import de.dallera.app.services.TrackingItemsStorageService;
import de.dallera.app.tasks.nextgeneration.HermesRestServiceTask;
import de.dallera.app.tasks.nextgeneration.RestError;

import java.lang.ref.WeakReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;

final class UnsubscribeShipmentsTask extends HermesRestServiceTask<UnsubscriptionResponse> {

    private final PushUnsubscription unsubscription;
    private final WeakReference<TrackingItemsStorageService> trackingStorageService;

    public final WeakReference<TrackingItemsStorageService> getTrackingStorageService() {
        return this.trackingStorageService;
    }

    public final PushUnsubscription getUnsubscription() {
        return this.unsubscription;
    }

    @Override
    protected void onError(RestError<HermesValidationError> error) {
        Log.e("PUSH", "error while unsubscribing shipments");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        setSuccessResultCodes(200, 204);
        setErrorResultCodes(401, 403, 404, 500);

        Request request = new Request.Builder().delete(new GsonRequestBody(this.unsubscription)).url(Config.INSTANCE.getApiBaseUrlV2() + "notifications/subscription/deleteByShipments").build();

        Log.d("PUSH", "start unsubscription request");

        setRequest(request);
    }

    @Override
    protected void onSuccess(UnsubscriptionResponse response) {
        // A null response leaves storage unchanged, so those shipments stay marked as subscribed
        // locally.
        if (response != null) {
            Log.d("PUSH", "subscription was successfully revoked");

            TrackingItemsStorageService storageService = this.trackingStorageService.get();
            if (storageService != null) {
                // Only the ids the server confirms are cleared. Requested ids that are missing
                // from successfullyDeleted keep their local subscription.
                storageService.clearPushSubscriptionForShipments(response.getSuccessfullyDeleted());
            }
        }
    }

    public UnsubscribeShipmentsTask(Context context,
                                    OkHttpClient okHttpClient,
                                    PushUnsubscription unsubscription,
                                    TrackingItemsStorageService trackingStorageService) {
        super(null, context, okHttpClient, UnsubscriptionResponse.class);

        this.unsubscription = unsubscription;
        this.trackingStorageService = new WeakReference<>(trackingStorageService);
    }
}
