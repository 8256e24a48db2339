/*
 * Tells the backend, with a PUT, that the device's push token has changed, sending a TokenExchange
 * that holds the tokens. On success the new token from that object becomes the notification
 * service's current token. On failure all stored push subscriptions are cleared and the token is
 * reset to null. Both outcomes clear the service's exchange task. Service and storage are reached
 * through weak references, so either one is skipped if it has been collected.
 */
package de.dallera.app.services.notifications;

import android.content.Context;
import android.util.Log;

import de.dallera.app.Config;
import de.dallera.app.models.gson.GsonRequestBody;
import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.models.notifications.TokenExchange;
import de.dallera.app.services.TrackingItemsStorageService;
import de.dallera.app.tasks.nextgeneration.HermesRestServiceTask;
import de.dallera.app.tasks.nextgeneration.RestError;

import java.lang.ref.WeakReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;

final class TokenExchangeTask extends HermesRestServiceTask<Boolean> {

    private final WeakReference<NotificationService> notificationService;
    private final TokenExchange pushTokens;
    private final WeakReference<TrackingItemsStorageService> shipmentStorage;

    public final WeakReference<NotificationService> getNotificationService() {
        return this.notificationService;
    }

    public final TokenExchange getPushTokens() {
        return this.pushTokens;
    }

    public final WeakReference<TrackingItemsStorageService> getShipmentStorage() {
        return this.shipmentStorage;
    }

    @Override
    protected void onError(RestError<HermesValidationError> error) {
        Log.e("PUSH", "error while token changed");
        Log.e("PUSH", "reset push token and subscriptions for next try");

        TrackingItemsStorageService storageService = this.shipmentStorage.get();
        if (storageService != null) {
            // Subscriptions are dropped together with the token, so a later attempt starts with no
            // token and no stored subscriptions, as the log line says.
            storageService.clearAllPushSubscription();
        }

        NotificationService service = this.notificationService.get();
        if (service != null) {
            service.setPushToken(null);
            service.setExchangeTask(null);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        setSuccessResultCodes(200, 201);
        setErrorResultCodes(401, 403, 404, 500);
        Request request = new Request.Builder()
                .put(new GsonRequestBody(this.pushTokens))
                .url(Config.INSTANCE.getApiBaseUrlV2() + "notifications/subscription/changeToken")
                .build();

        Log.d("PUSH", "start token exchange request");

        setRequest(request);
    }

    @Override
    protected void onSuccess(Boolean aBoolean) {
        Log.d("PUSH", "token successfully changed on server");

        NotificationService service = this.notificationService.get();
        if (service != null) {
            // The Boolean value is not inspected. Reaching onSuccess adopts the new token whatever
            // that value is.
            service.setPushToken(this.pushTokens.getNewPushToken());
            service.setExchangeTask(null);
        }
    }

    public TokenExchangeTask(Context context, OkHttpClient okHttpClient, TokenExchange pushTokens, NotificationService notificationService, TrackingItemsStorageService shipmentStorage) {
        super(null, context, okHttpClient, boolean.class);

        this.pushTokens = pushTokens;
        this.notificationService = new WeakReference<>(notificationService);
        this.shipmentStorage = new WeakReference<>(shipmentStorage);
    }
}
