/*
 * Implements TrackingService by forwarding every call to the TrackingServiceApiV2Impl returned by
 * getActiveDelegate, and reacts to login changes as a LoginListenerAdapter. The constructor
 * registers this object with LoginService. From then on, a login cancels any running background
 * update, runs the delegate's login action and starts a fresh update with no activity and a
 * callback that ignores the result. A logout cancels the update and runs the delegate's logout
 * action. Only updateTrackingItemsInBackground is synchronized.
 */
package de.dallera.app.services;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import de.dallera.app.models.ExpectedDeliveryItem;
import de.dallera.app.models.TrackingHistoryItem;
import de.dallera.app.models.TrackingItem;
import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.models.gson.shipments.Shipment;
import de.dallera.app.services.Login.LoginListenerAdapter;
import de.dallera.app.services.Login.LoginService;
import de.dallera.app.tasks.Task;
import de.dallera.app.tasks.nextgeneration.RestError;

import java.util.List;

public final class TrackingServiceSignOnSwitchImpl extends LoginListenerAdapter implements TrackingService {
    public static final Companion Companion = new Companion();
    private static final String TAG = TrackingServiceSignOnSwitchImpl.class.getSimpleName();
    private final TrackingServiceApiV2Impl apiV2Delegate;
    private final Context context;

    /**
     * Single point where delegation is chosen; it always returns apiV2Delegate, so every
     * TrackingService call reaches that one object.
     */
    private final TrackingService getActiveDelegate() {
        return this.apiV2Delegate;
    }

    @Override // de.dallera.app.services.TrackingService
    public Task addOrUpdateTrackingItems(List<TrackingItem> list) {
        return getActiveDelegate().addOrUpdateTrackingItems(list);
    }

    @Override // de.dallera.app.services.TrackingService
    public void cancelUpdateInBackground() {
        getActiveDelegate().cancelUpdateInBackground();
    }

    @Override // de.dallera.app.services.TrackingService
    public Task getExpectedDeliveryInBackground(Activity activity, String str, Callback<ExpectedDeliveryItem> callback) {
        return getActiveDelegate().getExpectedDeliveryInBackground(activity, str, callback);
    }

    @Override // de.dallera.app.services.TrackingService
    public Task getTrackingHistoryInBackground(Activity activity, String str, Callback<List<TrackingHistoryItem>> callback) {
        return getActiveDelegate().getTrackingHistoryInBackground(activity, str, callback);
    }

    @Override // de.dallera.app.services.TrackingService
    public Task getTrackingItemsInBackground(Activity activity, String str, ResultOrErrorCallback<List<TrackingItem>, RestError<HermesValidationError>> resultOrErrorCallback) {
        return getActiveDelegate().getTrackingItemsInBackground(activity, str, resultOrErrorCallback);
    }

    @Override
    public void onLogin() {
        Log.i(TAG, "onLogin()");
        // Cancel runs before onLoginAction and the new update, so an update already in progress is
        // stopped before the delegate changes its state.
        this.apiV2Delegate.cancelUpdateInBackground();
        this.apiV2Delegate.onLoginAction();
        // Calls the delegate directly, so this update does not take the lock held by the
        // synchronized wrapper method. It passes true for the flag and discards the result.
        this.apiV2Delegate.updateTrackingItemsInBackground(null, true, NoOpBooleanCallback.INSTANCE);
    }

    @Override
    public void onLogout(boolean z) {
        Log.i(TAG, "onLogout()");
        // Cancel runs before onLogoutAction so a running update is stopped first; no new update is
        // started after a logout.
        this.apiV2Delegate.cancelUpdateInBackground();
        this.apiV2Delegate.onLogoutAction();
    }

    @Override // de.dallera.app.services.TrackingService
    public Task removeTrackingItems(Activity activity, List<TrackingItem> list, ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> resultOrErrorCallback) {
        return getActiveDelegate().removeTrackingItems(activity, list, resultOrErrorCallback);
    }

    @Override // de.dallera.app.services.TrackingService
    public List<TrackingHistoryItem> transformToTrackingHistory(Shipment shipment) {
        return getActiveDelegate().transformToTrackingHistory(shipment);
    }

    @Override // de.dallera.app.services.TrackingService
    public Task updateDescription(Activity activity, TrackingItem trackingItem, ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> resultOrErrorCallback) {
        return getActiveDelegate().updateDescription(activity, trackingItem, resultOrErrorCallback);
    }

    @Override // de.dallera.app.services.TrackingService
    public synchronized void updateTrackingItemsInBackground(Activity activity, boolean z, Callback<Boolean> callback) {
        getActiveDelegate().updateTrackingItemsInBackground(activity, z, callback);
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Fields are assigned before addLoginListener, so any listener call arriving during or after
     * registration already finds apiV2Delegate set.
     */
    public TrackingServiceSignOnSwitchImpl(Context context, TrackingServiceApiV2Impl apiV2Delegate, LoginService loginService) {
        this.context = context;
        this.apiV2Delegate = apiV2Delegate;
        loginService.addLoginListener(this);
    }
}
