/*
 * Posts a notification each time a shipment reaches a new tracking state. sendNotification builds
 * a collapsed custom view showing the time, the tracking id and the text for the new state. It
 * wraps a PushNotification carrying the shipment id into an intent for HermesActivity, and posts
 * under a random id so that updates stack rather than replace each other. It then records the
 * tracking id and state in shared preferences. TrackingState maps state numbers 1 to 5 to their
 * text resources. If the system returns no NotificationManager, sendNotification throws instead of
 * posting.
 */
package de.dallera.app.notifications.local;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import de.dallera.app.HermesActivity;
import de.dallera.app.R;
import de.dallera.app.models.PushNotification;
import de.dallera.app.models.TrackingItem;
import de.dallera.app.notifications.NotificationUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class ShipmentUpdateNotification {
        public static final ShipmentUpdateNotification INSTANCE = new ShipmentUpdateNotification();
        private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        /**
         * Group key shared by every update, letting the system bundle several shipment
         * notifications together.
         */
        private static final String GROUP_STATUS_UPDATE = "hermes_status_updates";
        public static final String UPDATE_PUSH_INTENT = "dalleRa.push.intent.update";
        public static final String HERMES_PUSH_NOTIFICATION = "dalleRa.push.notification";
        /**
         * Serves both as the preferences file name and as the prefix of each stored key.
         */
        private static final String LOCALE_NOTIFICATION_UPDATE_STORAGE_KEY = "LocaleNotification.Update.Storage.";


        /**
         * Pairs each tracking state number with its text resource. getTextById picks the constant
         * by number in its own switch rather than by reading the id field.
         */
        private enum TrackingState {
            STATE_1(1, R.string.tracking_state_1),
            STATE_2(2, R.string.tracking_state_2),
            STATE_3(3, R.string.tracking_state_3),
            STATE_4(4, R.string.tracking_state_4),
            STATE_5(5, R.string.tracking_state_5);

            public static final Companion Companion = new Companion(null);
            private int id;
            private int stateText;

            TrackingState(int id, int stateText) {
                this.id = id;
                this.stateText = stateText;
            }

            public final int getId$Hermes_v7_0_2__275_productionRelease() {
                return this.id;
            }

            public final int getStateText$Hermes_v7_0_2__275_productionRelease() {
                return this.stateText;
            }

            public final void setId$Hermes_v7_0_2__275_productionRelease(int i) {
                this.id = i;
            }

            public final void setStateText$Hermes_v7_0_2__275_productionRelease(int i) {
                this.stateText = i;
            }

            public static final class Companion {
                private Companion() {
                }

                public /* synthetic */ Companion(Object defaultConstructorMarker) {
                    this();
                }

                /**
                 * Unknown numbers such as 0 or 6 fall back to the title_failed text, so callers
                 * always get a resource id.
                 */
                public final int getTextById(int i) {

                    switch (i) {

                        case 1:
                            return STATE_1.getStateText$Hermes_v7_0_2__275_productionRelease();
                        case 2:
                            return STATE_2.getStateText$Hermes_v7_0_2__275_productionRelease();
                        case 3:
                            return STATE_3.getStateText$Hermes_v7_0_2__275_productionRelease();
                        case 4:
                            return STATE_4.getStateText$Hermes_v7_0_2__275_productionRelease();
                        case 5:
                            return STATE_5.getStateText$Hermes_v7_0_2__275_productionRelease();
                        default:
                            return R.string.title_failed;
                    }
                }
            }
        }

        private ShipmentUpdateNotification() {
        }

        private final RemoteViews getExtendedNotification(Context context, TrackingItem trackingItem) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_updated_status_extended);
            remoteViews.setTextViewText(R.id.notificationTime, SIMPLE_DATE_FORMAT.format(new Date()));
            remoteViews.setTextViewText(R.id.notificationHeadline, "\u00c4nderung zur Sendung: " + trackingItem.getTrackingId());
            remoteViews.setTextViewText(R.id.notificationSubtext, "Neuer Status: " + context.getString(TrackingState.Companion.getTextById(trackingItem.getNewState())));
            remoteViews.setImageViewResource(R.id.state1, trackingItem.getNewState() >= 1 ? R.drawable.ic_tracking_state_1 : R.drawable.ic_tracking_state_gray_1);
            remoteViews.setImageViewResource(R.id.state2, trackingItem.getNewState() >= 2 ? R.drawable.ic_tracking_state_2 : R.drawable.ic_tracking_state_gray_2);
            remoteViews.setImageViewResource(R.id.state3, trackingItem.getNewState() >= 3 ? R.drawable.ic_tracking_state_3 : R.drawable.ic_tracking_state_gray_3);
            remoteViews.setImageViewResource(R.id.state4, trackingItem.getNewState() >= 4 ? R.drawable.ic_tracking_state_4 : R.drawable.ic_tracking_state_gray_4);
            remoteViews.setImageViewResource(R.id.state5, trackingItem.getNewState() >= 5 ? R.drawable.ic_tracking_state_5 : R.drawable.ic_tracking_state_gray_5);
            return remoteViews;
        }

        /**
         * Each call draws a fresh value from 1000 to 9998. sendNotification calls it twice, so the
         * pending intent's request code and the notification id are independent draws. An id
         * repeated by chance replaces the earlier notification posted under it.
         */
        private final int getNotificationID() {
            return NotificationUtil.INSTANCE.randomID(1000, 9999);
        }

        private final RemoteViews getStandardNotification(Context context, TrackingItem trackingItem) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_updated_status);
            remoteViews.setTextViewText(R.id.notificationTime, SIMPLE_DATE_FORMAT.format(new Date()) + " Uhr");
            remoteViews.setTextViewText(R.id.notificationHeadline, "Sendung: " + trackingItem.getTrackingId());
            remoteViews.setTextViewText(R.id.notificationSubtext, context.getString(TrackingState.Companion.getTextById(trackingItem.getNewState())));
            return remoteViews;
        }

        /**
         * Tracking id 123 at state 4 gives LocaleNotification.Update.Storage.123.4, so each state
         * of a shipment gets its own key.
         */
        private final String getStatusUpdateKey(TrackingItem trackingItem) {
            return this.LOCALE_NOTIFICATION_UPDATE_STORAGE_KEY + trackingItem.getTrackingId() + "." + trackingItem.getNewState();
        }

        private final void markAsNotified(Context context, TrackingItem trackingItem) {
            // Writes false under the per-state key. apply() saves asynchronously, so the value may
            // not yet be on disk when this returns.
            context.getSharedPreferences(this.LOCALE_NOTIFICATION_UPDATE_STORAGE_KEY, 0).edit().putBoolean(getStatusUpdateKey(trackingItem), false).apply();
        }

        /**
         * Returns true on every call. The opened preferences are not read, so states already
         * recorded by markAsNotified do not change the result.
         */
        public final boolean needToSendNotification(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            context.getSharedPreferences(this.LOCALE_NOTIFICATION_UPDATE_STORAGE_KEY, 0);
            return true;
        }

        public final void sendNotification(Context context, TrackingItem trackingItem) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(trackingItem, "trackingItem");
            // The shipment id reaches HermesActivity inside a PushNotification put as an extra,
            // beside the UPDATE_PUSH_INTENT flag.
            PushNotification pushNotification = new PushNotification();
            pushNotification.setShipmentID(trackingItem.getTrackingId());
            Intent intent = new Intent(context, HermesActivity.class);
            intent.putExtra(UPDATE_PUSH_INTENT, true);
            intent.putExtra(HERMES_PUSH_NOTIFICATION, pushNotification);
            intent.addFlags(67108864);
            // FLAG_UPDATE_CURRENT keeps an existing pending intent with the same random request
            // code and replaces its extras with these. A tap on an older notification sharing that
            // code therefore opens the newer shipment.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationID(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews standardNotification = getStandardNotification(context, trackingItem);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "Default");
            mBuilder.setDefaults(-1);
            mBuilder.setSmallIcon(R.drawable.ic_launcher_swing_white);
            mBuilder.setContent(standardNotification);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setAutoCancel(true);
            mBuilder.setGroup(GROUP_STATUS_UPDATE);
            Object systemService = context.getSystemService("notification");
            NotificationManager notificationManager = (NotificationManager) (!(systemService instanceof NotificationManager) ? null : systemService);
            if (notificationManager != null) {
                // The channel Default must exist on API 26 and later for a notification built with
                // that channel id to show. Re-creating it does not add a second channel.
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    notificationManager.createNotificationChannel(new android.app.NotificationChannel("Default", "Default", NotificationManager.IMPORTANCE_DEFAULT));
                }
                notificationManager.notify(getNotificationID(), mBuilder.build());
                // Runs only after posting, so the key is stored only when a manager was available.
                markAsNotified(context, trackingItem);
                return;
            }
            // Reached only when no NotificationManager was obtained. Nothing is posted or
            // recorded.
            throw new RuntimeException("Couldn't get Notification Messenger -file-ShipmentUpdateNotification -method-sendNotification");
        }
    }
