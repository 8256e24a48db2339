/*
 * Background worker that opens tracking details for a tracking ID passed in an intent. It asks
 * TrackingService for the items of that ID, stores what comes back in TrackingItemsStorageService,
 * and then sends a local broadcast tagged as a tracking URL event that carries the ID. Some API
 * errors still lead to the broadcast after a placeholder item is stored; all other errors end
 * without a broadcast.
 */
package de.dallera.app.services;

import android.app.IntentService;
import android.content.Intent;

import de.dallera.app.HermesActivity;
import de.dallera.app.models.TrackingItem;
import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.tasks.nextgeneration.RestError;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class TrackingURLIntentHandler extends IntentService {
    public static final String TRACKING_ID_EXTRA = "TrackingURLIntentHandler.trackingID";
    public static final Companion Companion = new Companion(null);
    private static final String INVALID_SHIPMENT_ID = "7353";
    private static final String TAG = TrackingURLIntentHandler.class.getSimpleName();

    public TrackingURLIntentHandler() {
        // IntentService uses this name for its worker thread; TAG is the simple class name.
        super(Companion.getTAG());
    }

    private final void sendBroadcastToShowTrackingDetails(String trackingId) {
        String shownTrackingId;
        if (trackingId == null) {
            // Fallback ID that is sent when no tracking ID is given.
            shownTrackingId = INVALID_SHIPMENT_ID;
        } else {
            shownTrackingId = trackingId;
        }
        Intent intent = new Intent(HermesActivity.BroadcastEvents.TAG.getKey());
        intent.putExtra(HermesActivity.BroadcastEvents.EVENT_TAG.getKey(), HermesActivity.BroadcastEvents.TRACKING_URL.getKey());
        intent.putExtra(TRACKING_ID_EXTRA, shownTrackingId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String stringExtra;
        // A null intent, or one without the extra, ends the method with no request and no
        // broadcast.
        if (intent != null) {
            stringExtra = intent.getStringExtra(TRACKING_ID_EXTRA);
        } else {
            stringExtra = null;
        }
        if (stringExtra != null) {
            String trackingId = stringExtra;
            final TrackingItemsStorageService trackingItemsStorageService = DI.INSTANCE.get(TrackingItemsStorageService.class);
            DI.INSTANCE.get(TrackingService.class).getTrackingItemsInBackground(null, stringExtra, new ResultOrErrorCallback<List<TrackingItem>, RestError<HermesValidationError>>() {
                @Override
                public void onError(RestError<HermesValidationError> restError) {
                    Intrinsics.checkParameterIsNotNull(restError, "error");
                    // Errors that carry no API errors are dropped without a broadcast.
                    if (restError.hasApiErrors()) {
                        List<HermesValidationError> apiErrors = restError.getApiErrors();
                        HermesValidationError hermesValidationError = apiErrors != null ? apiErrors.get(0) : null;
                        // Only the first API error is checked, and a null entry gives -1. Example:
                        // code 302 stores a placeholder and broadcasts, while code 305 does
                        // nothing.
                        int code = hermesValidationError != null ? hermesValidationError.getCode() : -1;
                        // Codes 301-304 or a missing code still show the details with a placeholder item
                        if (301 <= code && 304 >= code || code == -1) {
                            trackingItemsStorageService.addPlaceHolderTrackingItem(trackingId);
                            TrackingURLIntentHandler.this.sendBroadcastToShowTrackingDetails(trackingId);
                        }
                    }
                }

                @Override
                public void onResult(List<TrackingItem> list) {
                    // A null list skips storage, but the broadcast is still sent for the ID.
                    if (list != null) {
                        trackingItemsStorageService.addOrUpdateTrackingItems(list);
                    }
                    TrackingURLIntentHandler.this.sendBroadcastToShowTrackingDetails(trackingId);
                }
            });
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object marker) {
            this();
        }

        public final String getTAG() {
            return TrackingURLIntentHandler.TAG;
        }
    }
}
