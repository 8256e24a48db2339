/*
 * Receives Firebase push events. Each incoming message is passed on inside the app as a local
 * broadcast tagged as a push event, and it carries the message's own extras. Each refreshed token
 * is handed to the application's notification service for registration, provided the application
 * and that service are available.
 */
package de.dallera.app.services.notifications;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.dallera.app.HermesActivity;
import de.dallera.app.HermesApplication;
import de.dallera.app.util.KotlinUtilKt;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class HermesFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Intent intent = new Intent(HermesActivity.BroadcastEvents.TAG.getKey());
        intent.putExtra(HermesActivity.BroadcastEvents.EVENT_TAG.getKey(),
                HermesActivity.BroadcastEvents.PUSH.getKey());
        // The message data is copied through its Intent form. A null Intent or null extras leaves
        // the broadcast with only the event tag.
        Intent remoteTracking = message.toIntent();
        if (remoteTracking != null) {
            Bundle extras = remoteTracking.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onNewToken(final String newToken) {
        super.onNewToken(newToken);

        Log.d("PUSH", "received new Push-Token while running");

        KotlinUtilKt.secureLog("PUSH", "Token: " + newToken);

        Application application = getApplication();
        // Any application that is not a HermesApplication becomes null, so the cast below cannot
        // throw. The token is then dropped without being registered.
        if (!(application instanceof HermesApplication)) {
            application = null;
        }

        HermesApplication app = (HermesApplication) application;
        if (app != null) {
            NotificationService notificationService = app.getNotificationService();
            if (notificationService != null) {
                notificationService.registerPushToken(newToken);
            }
        }
    }

}
