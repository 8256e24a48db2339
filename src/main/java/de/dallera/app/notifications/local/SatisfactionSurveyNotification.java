/*
 * Posts and cancels a single notification inviting the user to a satisfaction survey about one
 * shipment. sendNotification combines two views: a compact one with the time and a headline, and
 * an expanded one with the tracking id, five progress icons and two buttons. It then attaches four
 * pending intents. Tapping the body or the participate button opens HermesActivity with the survey
 * extras, while the later button and dismissing the notification broadcast to SatisfactionSurvey
 * with an extra telling which happened. Every post uses the fixed id 555, so a new invite replaces
 * the previous one and cancelSurveyInvite removes whichever is showing.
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
import de.dallera.app.models.TrackingItem;
import de.dallera.app.survey.SatisfactionSurvey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class SatisfactionSurveyNotification {
    public static final SatisfactionSurveyNotification INSTANCE = new SatisfactionSurveyNotification();
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("HH:mm", Locale.GERMANY);
    private static final String GROUP_SATISFACTION_SURVEY = "Group.Satisfaction.Survey";
    /**
     * Public extra keys put on every intent built here: the first is always true, and the second
     * carries the tracking id.
     */
    public static final String SATISFACTION_SURVEY_INTENT = "Satisfaction.Survey.Intent";
    public static final String SATISFACTION_SURVEY_SHIPMENT_ID = "Satisfaction.Survey.Shipment.Id";
    private static final int SATISFACTION_SURVEY_NOTIFICATION_ID = 555;


    private SatisfactionSurveyNotification() {

    }

    /**
     * Broadcast for the later button. Each of the four intents has its own request code, 0 to 3.
     * The clear and delete broadcasts target the same class and differ only in extras, which the
     * platform ignores when matching pending intents, so without distinct codes one would
     * overwrite the other. FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same
     * code, so only the latest invite's intents stay live.
     */
    private static PendingIntent getClearIntent(Context context, TrackingItem trackingItem) {
        Intent intent = new Intent(context, SatisfactionSurvey.class);
        intent.putExtra(SATISFACTION_SURVEY_INTENT, true);
        intent.putExtra("survey_was_delayed", true);
        intent.putExtra(SATISFACTION_SURVEY_SHIPMENT_ID, trackingItem.getTrackingId());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intrinsics.checkExpressionValueIsNotNull(pendingIntent, "PendingIntent.getBroadca\u2026tent.FLAG_CANCEL_CURRENT)");
        return pendingIntent;
    }

    /**
     * Broadcast fired when the user dismisses the notification. It differs from the later
     * broadcast only in the survey_was_deleted extra and request code 2.
     */
    private static PendingIntent getDeleteIntent(Context context, TrackingItem trackingItem) {
        Intent intent = new Intent(context, SatisfactionSurvey.class);
        intent.putExtra(SATISFACTION_SURVEY_INTENT, true);
        intent.putExtra("survey_was_deleted", true);
        intent.putExtra(SATISFACTION_SURVEY_SHIPMENT_ID, trackingItem.getTrackingId());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intrinsics.checkExpressionValueIsNotNull(pendingIntent, "PendingIntent.getBroadca\u2026tent.FLAG_CANCEL_CURRENT)");
        return pendingIntent;
    }

    /**
     * Expanded layout. The progress icons light up through the shipment's newState: with newState
     * 3, icons 1 to 3 show in colour and 4 and 5 in grey, and any value below 1 leaves all five
     * grey.
     */
    private static RemoteViews getExtendedNotification(Context context, TrackingItem trackingItem) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_satisfaction_survey_extended);
        remoteViews.setTextViewText(R.id.notificationTime, SIMPLE_DATE_FORMAT.format(new Date()));
        remoteViews.setTextViewText(R.id.notificationHeadline, context.getString(R.string.survey_satisfaction_notification_title_extended, trackingItem.getTrackingId()));
        remoteViews.setTextViewText(R.id.notificationBody2, context.getString(R.string.survey_satisfaction_notification_body_2));
        remoteViews.setOnClickPendingIntent(R.id.buttonLater, getClearIntent(context, trackingItem));
        remoteViews.setOnClickPendingIntent(R.id.buttonParticipate, getPaticipateIntent(context, trackingItem));
        remoteViews.setImageViewResource(R.id.state1, trackingItem.getNewState() >= 1 ? R.drawable.ic_tracking_state_1 : R.drawable.ic_tracking_state_gray_1);
        remoteViews.setImageViewResource(R.id.state2, trackingItem.getNewState() >= 2 ? R.drawable.ic_tracking_state_2 : R.drawable.ic_tracking_state_gray_2);
        remoteViews.setImageViewResource(R.id.state3, trackingItem.getNewState() >= 3 ? R.drawable.ic_tracking_state_3 : R.drawable.ic_tracking_state_gray_3);
        remoteViews.setImageViewResource(R.id.state4, trackingItem.getNewState() >= 4 ? R.drawable.ic_tracking_state_4 : R.drawable.ic_tracking_state_gray_4);
        remoteViews.setImageViewResource(R.id.state5, trackingItem.getNewState() >= 5 ? R.drawable.ic_tracking_state_5 : R.drawable.ic_tracking_state_gray_5);
        return remoteViews;

    }

    /**
     * Same target and extras as getSurveyIntent, but request code 3 keeps it a separate pending
     * intent, so the participate button and the notification body do not cancel each other's
     * intent.
     */
    private static PendingIntent getPaticipateIntent(Context context, TrackingItem trackingItem) {
        Intent intent = new Intent(context, HermesActivity.class);
        intent.putExtra(SATISFACTION_SURVEY_INTENT, true);
        intent.putExtra(SATISFACTION_SURVEY_SHIPMENT_ID, trackingItem.getTrackingId());
        intent.addFlags(67108864);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 3, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intrinsics.checkExpressionValueIsNotNull(pendingIntent, "PendingIntent.getActivit\u2026tent.FLAG_CANCEL_CURRENT)");
        return pendingIntent;

    }

    /**
     * Collapsed layout: only the time and a generic headline, without the tracking id.
     */
    private static RemoteViews getStandardNotification(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_satisfaction_survey);
        remoteViews.setTextViewText(R.id.notificationTime, SIMPLE_DATE_FORMAT.format(new Date()));
        remoteViews.setTextViewText(R.id.notificationHeadline, context.getString(R.string.survey_satisfaction_notification_title_small));
        return remoteViews;
    }

    private static PendingIntent getSurveyIntent(Context context, TrackingItem trackingItem) {
        Intent intent = new Intent(context, HermesActivity.class);
        intent.putExtra(SATISFACTION_SURVEY_INTENT, true);
        intent.putExtra(SATISFACTION_SURVEY_SHIPMENT_ID, trackingItem.getTrackingId());
        intent.addFlags(67108864);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intrinsics.checkExpressionValueIsNotNull(pendingIntent, "PendingIntent.getActivit\u2026tent.FLAG_CANCEL_CURRENT)");
        return pendingIntent;
    }

    /**
     * Removes the invite by its fixed id. Does nothing if no NotificationManager is available.
     */
    public static void cancelSurveyInvite(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Object systemService = context.getSystemService("notification");
        NotificationManager notificationManager = (NotificationManager) (!(systemService instanceof NotificationManager) ? null : systemService);
        if (notificationManager != null) {
            notificationManager.cancel(SATISFACTION_SURVEY_NOTIFICATION_ID);
        }
    }

    public static void sendNotification(Context context, TrackingItem trackingItem) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(trackingItem, "trackingItem");
        RemoteViews standardView = getStandardNotification(context);
        RemoteViews extendedView = getExtendedNotification(context, trackingItem);
        // The channel id Default must match the channel created below, because on API 26 and later
        // a notification whose channel does not exist is not shown.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "Default");
        mBuilder.setDefaults(-1);
        mBuilder.setSmallIcon(R.drawable.ic_launcher_swing_white);
        mBuilder.setContent(standardView);
        mBuilder.setContentIntent(getSurveyIntent(context, trackingItem));
        mBuilder.setDeleteIntent(getDeleteIntent(context, trackingItem));
        // Auto-cancel removes the invite when its body is tapped and the content intent fires.
        mBuilder.setAutoCancel(true);
        mBuilder.setCustomBigContentView(extendedView);
        mBuilder.setGroup(GROUP_SATISFACTION_SURVEY);
        Object systemService = context.getSystemService("notification");
        NotificationManager notificationManager = (NotificationManager) (!(systemService instanceof NotificationManager) ? null : systemService);
        // Without a NotificationManager nothing is posted and no error is raised.
        if (notificationManager != null) {
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // Re-creating an existing channel does not add a second one, so this runs on every
                // post.
                notificationManager.createNotificationChannel(new android.app.NotificationChannel("Default", "Default", NotificationManager.IMPORTANCE_DEFAULT));
            }
            notificationManager.notify(SATISFACTION_SURVEY_NOTIFICATION_ID, mBuilder.build());
        }

    }
}
