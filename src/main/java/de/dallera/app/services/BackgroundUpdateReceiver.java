/*
 * Runs one background update each time its alarm fires, then arms the alarm for the next run.
 * onReceive asks RemoteConfigService for fresh configuration. On success, the tracking items are
 * refreshed; once that finishes, local shipment notifications and a survey check follow. On
 * failure, only the next alarm is set. Scheduling lives in the nested Companion, which takes the
 * next update time from the remote configuration and adds a random offset. Each alarm targets this
 * same receiver, so the cycle continues as long as the configuration allows it.
 */
package de.dallera.app.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.dallera.app.HermesApplication;
import de.dallera.app.models.ShipmentDirection;
import de.dallera.app.models.TrackingItem;
import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.models.remote.RemoteConfiguration;
import de.dallera.app.notifications.local.ShipmentUpdateNotification;
import de.dallera.app.survey.SatisfactionSurvey;
import de.dallera.app.tasks.nextgeneration.RestError;
import de.dallera.app.util.DateUtil;

import java.util.Random;

/**
 * This receiver used to receive the alarm from the AlarmManager
 */
public final class BackgroundUpdateReceiver extends BroadcastReceiver {

    private static final String TAG = BackgroundUpdateReceiver.class.getSimpleName();

    /**
     * Holds the scheduling logic. Its constructor is private, so this field is its only instance.
     */
    public static final Companion Companion = new Companion();

    // Companion members that Kotlin code calls as statics of this class.
    public static void scheduleNextUpdate(Context context) {
        // Lets callers start the cycle without a receiver instance; the alarm it sets later brings
        // the broadcast back to onReceive.
        Companion.scheduleNextUpdate(context);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "start background update");
        // Each run first reloads the remote configuration. Tracking items are refreshed only from
        // onResult, while the next alarm is set from both onResult and onError.
        DI.INSTANCE.get(RemoteConfigService.class).loadConfigsInBackground(null,
                getNewConfigurationCallback(context));
    }

    /**
     * Binds the receiver's context so that both branches can reschedule; without the call in
     * onError, one failed configuration load would end the periodic cycle.
     */
    private final ResultOrErrorCallback<RemoteConfiguration, RestError<HermesValidationError>> getNewConfigurationCallback(final Context context) {
        return new ResultOrErrorCallback<RemoteConfiguration, RestError<HermesValidationError>>() {

            /**
             * @todo error handling
             */
            @Override
            public void onError(RestError<HermesValidationError> error) {
                Log.d(TAG, "loading remote configuration failed: " + error);
                Companion.scheduleNextUpdate(context);
            }

            @Override
            public void onResult(RemoteConfiguration result) {
                // The refresh is only requested here; the notification and survey steps run later
                // from getUpdateResultCallback, not in this method.
                updateTrackingItems(context);
                Companion.scheduleNextUpdate(context);
            }
        };
    }

    private final Callback<Boolean> getUpdateResultCallback(final Context context) {
        return new Callback<Boolean>() {
            @Override
            public final void accept(Boolean isSuccess) {
                // Both checks run whatever isSuccess holds, so they also run after a failed
                // refresh, working on whatever updated items storage returns.
                checkForStatusUpdate(context);
                checkForSurvey(context);
                Log.d(TAG, "end of background update");
            }
        };
    }

    private final void updateTrackingItems(Context context) {
        DI.INSTANCE.get(TrackingService.class).updateTrackingItemsInBackground(null, true, getUpdateResultCallback(context));
    }

    private final void checkForStatusUpdate(Context context) {
        // While the app is in the foreground, no local shipment notification is posted.
        if (HermesApplication.Companion.isRunningInForeground()) {
            Log.d(TAG, "skip locale state notifications: app is in foreground");
            return;
        }
        if (!DI.INSTANCE.get(RemoteConfigService.class).canCreateLocalDeliveryNotifications()) {
            Log.d(TAG, "skip locale state notifications: service disabled");
            return;
        }
        int updateCounter = 0;
        for(TrackingItem trackingItem : DI.INSTANCE.get(TrackingItemsStorageService.class).getUpdatedTrackingItems()) {
            // Only items whose new state is 5 and whose direction is FROM_ME qualify.
            // needToSendNotification is asked again for each such item, so the counter counts
            // notifications actually sent, not matching items.
            if (trackingItem.getNewState() == 5 &&
                    trackingItem.getShipmentDirection() == ShipmentDirection.FROM_ME) {
                if (ShipmentUpdateNotification.INSTANCE.needToSendNotification(context)) {
                    ShipmentUpdateNotification.INSTANCE.sendNotification(context,trackingItem);
                    updateCounter++;
                }
            }
        }
        Log.d(TAG,updateCounter == 0 ? "no shipment state updates since last update" :
                "notified shipment state updates since last update: " + updateCounter);
    }

    private final void checkForSurvey(Context context) {
        if (!DI.INSTANCE.get(RemoteConfigService.class).canCreateSurveyInvitations()) {
            Log.d(TAG, "skip survey invitation: survey is inactive");
            return;
        }
        // The explicit intent goes to SatisfactionSurvey, and the boolean extra is what marks this
        // broadcast as an invitation check.
        Intent surveyIntent = new Intent(context, SatisfactionSurvey.class);
        surveyIntent.putExtra("start_survey_invite_check", true);
        Log.d(TAG, "send survey invitation command via broadcast");
        context.sendBroadcast(surveyIntent);
    }

    /**
     * Helper class
     */
    public static final class Companion {
        private Companion() {}

        /**
         * This function schedules the next background update
         */
        public final void scheduleNextUpdate(Context context) {
            // The remote configuration can stop the cycle: returning here sets no alarm, so this
            // path schedules no further onReceive.
            if (!DI.INSTANCE.get(RemoteConfigService.class).canContinueBackgroundUpdates()) {
                Log.d(TAG, "skip next background update: service disabled");
                return;
            }
            Object service = context.getSystemService(Context.ALARM_SERVICE);
            // instanceof is also false for null, so a missing service and an unexpected type both
            // end in the null branch below.
            AlarmManager alarmMgr = (service instanceof AlarmManager ? (AlarmManager) service : null);
            if (alarmMgr == null) {
                Log.d(TAG, "scheduling of next Update not possible: no AlarmManager ");
                return;
            }

            Intent intent = new Intent(context, BackgroundUpdateReceiver.class);
            // The same request code and the same explicit intent yield an equal PendingIntent each
            // time, and AlarmManager.set cancels an earlier alarm for an equal PendingIntent, so
            // at most one update alarm is pending.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            long nextCall = getNextUpdateTime();
            Log.d(TAG, "next update in background will be executed at: " + nextCall);
            // RTC_WAKEUP reads nextCall as wall-clock milliseconds and wakes the device; a time
            // already in the past fires right away.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, nextCall, alarmIntent);
        }

        private final long getNextUpdateTime() {
            // For a configured time T, the result lies within 15 minutes before or after T,
            // because randomDelay stays below 15 minutes in either direction.
            return DI.INSTANCE.get(RemoteConfigService.class).getRemoteConfiguration().getNextUpdateTime().getTime() +
                    randomDelay(15,true);
        }

        /**
         *
         * @param maxDelta max delay in minutes spread from 0..maxDelta minutes
         * @param allowNegative if true the delay is randomly reversed
         * @return the delay in milliseconds
         */
        private final long randomDelay(int maxDelta, boolean allowNegative) {
            Random random = new Random();

            boolean negative = random.nextBoolean();
            // Picks whole seconds from 0 to maxDelta*60-1, which for 15 is 0 to 899. A maxDelta of
            // 0 or less makes nextInt throw IllegalArgumentException.
            int delay = random.nextInt(maxDelta * 60);
            // The seconds are turned into fractional minutes before conversion; for example, 450
            // seconds becomes 7.5 minutes. The sign flips only when the coin toss is true and
            // allowNegative is set, so with allowNegative false the delay is never negative.
            long delayMilliSeconds = (long) DateUtil.Companion.minutesToMillis((double) delay/(double) 60) *
                    (negative && allowNegative ? -1 : 1);
            Log.d(TAG, "delay next update by: " + delayMilliSeconds + " milli seconds");
            return delayMilliSeconds;
        }
    }
}
