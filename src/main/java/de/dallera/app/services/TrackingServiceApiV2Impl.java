/*
 * Keeps the locally stored tracking items in step with the shipment REST service and converts the
 * service's Shipment objects into the app's TrackingItem, TrackingHistoryItem and
 * ExpectedDeliveryItem models. updateTrackingItemsInBackground is the main entry: it checks the
 * storage's updating flag and a five-minute cooldown, prunes items older than 90 days, then either
 * fetches the signed-in user's server list or, when signed out, queries the service by the stored
 * tracking ids. Results are transformed and written through TrackingItemsStorageService. The
 * syncLocalTrackingItems flag, set by onLoginAction, makes the next signed-in update push
 * local-only items to the server instead of deleting them. updateInBackgroundTask holds the latest
 * background Task, so cancelUpdateInBackground and onLogoutAction can cancel it and result
 * handlers can skip their writes once it is cancelled.
 */
package de.dallera.app.services;

import android.app.Activity;
import android.util.Log;

import de.dallera.app.models.ExpectedDeliveryItem;
import de.dallera.app.models.ShipmentDirection;
import de.dallera.app.models.TrackingHistoryItem;
import de.dallera.app.models.TrackingItem;
import de.dallera.app.models.Utils;
import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.models.gson.account.LoginTokens;
import de.dallera.app.models.gson.shipments.AddressV2;
import de.dallera.app.models.gson.shipments.DeliveryForecast;
import de.dallera.app.models.gson.shipments.Shipment;
import de.dallera.app.models.gson.shipments.ShipmentStatus;
import de.dallera.app.models.util.Timeout;
import de.dallera.app.services.Login.LoginService;
import de.dallera.app.tasks.Task;
import de.dallera.app.tasks.nextgeneration.RestError;
import de.dallera.app.util.InfoDialog;
import de.dallera.app.util.KotlinUtilKt;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class TrackingServiceApiV2Impl
implements TrackingService {
    /**
     * Parses full timestamps with a numeric zone offset and no fractional seconds. It is used for
     * status dates and as the fallback for lastModified. Like the other formatters here, it is one
     * static instance shared by every method below.
     */
    private static final SimpleDateFormat DATE_IN_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMANY);
    /**
     * Tried first for lastModified, which may carry milliseconds; when parsing fails,
     * transformToTrackingItem retries with DATE_IN_FORMAT.
     */
    private static final SimpleDateFormat DATE_IN_WITH_MS_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.GERMANY);
    /**
     * Parses the shipment creation date, which arrives as a day.month.year string without a time
     * part.
     */
    private static final SimpleDateFormat DATE_ONLY_IN_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
    /**
     * Renders a parsed status timestamp as day.month.year for the history rows.
     */
    private static final SimpleDateFormat DATE_ONLY_OUT_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
    /**
     * Gives the anonymous callback classes access to TAG through getTAG.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Renders only the time-of-day part of a parsed timestamp; used for both item and history
     * status times.
     */
    private static final SimpleDateFormat TIME_OUT_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY);
    private static final String TAG = TrackingServiceApiV2Impl.class.getSimpleName();
    /**
     * 300000 ms is five minutes between background updates.
     */
    private static final long UPDATE_IN_BACKGROUND_COOLDOWN_IN_MS = 300000L;
    private final LoginService loginService;
    private final ShipmentTrackingService shipmentTrackingService;
    /**
     * Set by onLoginAction and cleared at the end of the next successful signed-in update. While
     * it is true, that update pushes local-only items to the server and keeps them in storage
     * instead of removing them.
     */
    private boolean syncLocalTrackingItems;
    private final TrackingItemsStorageService trackingItemsStorageService;
    /**
     * Started by newEvent in updateTrackingItemsInBackground. While it is cooling down, further
     * update requests return true at once without starting anything.
     */
    private final Timeout updateInBackgroundTimeout;
    /**
     * The latest background update request. Result handlers skip their storage writes when it has
     * been cancelled, and cancelUpdateInBackground and onLogoutAction cancel it.
     */
    private Task updateInBackgroundTask;

    /**
     * Every dependency must be non-null; the Intrinsics checks throw before any field is assigned.
     */
    public TrackingServiceApiV2Impl(ShipmentTrackingService shipmentTrackingService, TrackingItemsStorageService trackingItemsStorageService, LoginService loginService) {
        Intrinsics.checkParameterIsNotNull(shipmentTrackingService, "shipmentTrackingService");
        Intrinsics.checkParameterIsNotNull(trackingItemsStorageService, "trackingItemsStorageService");
        Intrinsics.checkParameterIsNotNull(loginService, "loginService");
        this.shipmentTrackingService = shipmentTrackingService;
        this.trackingItemsStorageService = trackingItemsStorageService;
        this.loginService = loginService;
        this.updateInBackgroundTimeout = new Timeout(UPDATE_IN_BACKGROUND_COOLDOWN_IN_MS);
    }

    /**
     * Pushes every stored item whose id is missing from the given server list, one request per
     * item. The outcomes are ignored, so a failed push leaves the item in local storage only.
     */
    private final void addLocalTrackingItemsToServer(List<TrackingItem> list) {
        Iterator<TrackingItem> iterator = this.filterLocalTrackingItems(list).iterator();
        while (iterator.hasNext()) {
            TrackingItem localTrackingItem = iterator.next();
            this.addTrackingItemToServerList(localTrackingItem, new Callback<Boolean>(){

                // the outcome is not needed here
                public final void accept(Boolean result) {
                }
            });
        }
    }

    /**
     * Adds one item to the signed-in user's server list and then re-sends its name via
     * updateDescription. The returned Task first receives the server request; the description
     * requests are added to the same Task later, from inside the callbacks.
     */
    private final Task addTrackingItemToServerList(final TrackingItem localTrackingItem, final Callback<Boolean> callback) {
        final Task task = new Task();
        LoginTokens loginTokens = this.loginService.getLogin$Hermes_v7_0_2__275_productionRelease();
        String trackingId = localTrackingItem.getTrackingId();
        // A null tracking id is rejected with a NullPointerException before any request is made.
        if (trackingId == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        Task serverTask = this.shipmentTrackingService.addShipmentToServerList(null, loginTokens, trackingId, new ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>>(){

            @Override
            public void onError(RestError<HermesValidationError> error) {
                Intrinsics.checkParameterIsNotNull(error, "error");
                // Without API errors, for example on a plain HTTP or network failure, the callback
                // gets false and no description update is sent.
                if (error.hasApiErrors()) {
                    HermesValidationError apiError;
                    List<HermesValidationError> list = error.getApiErrors();
                    if (list != null) {
                        // Only the first API error is inspected; its code decides the reported
                        // outcome.
                        apiError = list.get(0);
                    } else {
                        apiError = null;
                    }
                    boolean success = false;
                    Integer code = apiError == null ? null : apiError.getCode();
                    // The name is sent on this error path as well, before success is decided; the
                    // outcome of that update is ignored.
                    task.add(TrackingServiceApiV2Impl.this.updateDescription(null, localTrackingItem, new ResultOrErrorCallback<Boolean, RestError<HermesValidationError>>(){

                        @Override
                        public void onError(RestError<HermesValidationError> restError) {
                            Intrinsics.checkParameterIsNotNull(restError, "error");
                        }

                        @Override
                        public void onResult(Boolean result) {
                        }
                    }));
                    // IntRange is inclusive, so codes 301 through 304 count as success. For
                    // example, code 303 yields true, while 305 or a missing code yields false.
                    success = code != null && new IntRange(301, 304).contains(code.intValue()) ? true : false;
                    callback.accept(success);
                    return;
                }
                callback.accept(false);
            }

            @Override
            public void onResult(List<Shipment> result) {
                // After a successful add, the item's name is pushed so the server entry carries
                // the local description. The callback reports true without waiting for that
                // update.
                task.add(TrackingServiceApiV2Impl.this.updateDescription(null, localTrackingItem, new ResultOrErrorCallback<Boolean, RestError<HermesValidationError>>(){

                    @Override
                    public void onError(RestError<HermesValidationError> restError) {
                        Intrinsics.checkParameterIsNotNull(restError, "error");
                    }

                    @Override
                    public void onResult(Boolean result) {
                    }
                }));
                callback.accept(true);
            }
        });
        // The service must return a Task; a null one throws.
        if (serverTask == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        task.add(serverTask);
        return task;
    }

    /**
     * Returns the stored items whose tracking id matches no item in the given list, in storage
     * order. For stored ids A, B, C and list ids B, D, the result is A and C. An empty list
     * returns every stored item.
     */
    private final List<TrackingItem> filterLocalTrackingItems(List<TrackingItem> list) {
        ArrayList<TrackingItem> arrayList = new ArrayList<TrackingItem>();
        Iterator localIterator = this.trackingItemsStorageService.getTrackingItems().iterator();
        while (localIterator.hasNext()) {
            TrackingItem localTrackingItem = (TrackingItem)localIterator.next();
            boolean found = false;
            Iterator<TrackingItem> serverIterator = list.iterator();
            do {
                if (serverIterator.hasNext()) {
                    TrackingItem serverTrackingItem = serverIterator.next();
                    // A mismatch restarts the loop to test the next list item. Reaching the end of
                    // the list without a match falls through with found still false, and the
                    // stored item is added.
                    if (!Intrinsics.areEqual(serverTrackingItem.getTrackingId(), localTrackingItem.getTrackingId())) continue;
                    found = true;
                }
                if (found) break;
                arrayList.add(localTrackingItem);
                break;
            } while (true);
        }
        return arrayList;
    }

    /**
     * Fetches the signed-in user's shipment list and forwards both outcomes unchanged to the given
     * callback.
     */
    private final Task getShipmentList(Activity activity, LoginTokens loginTokens, final ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>> resultOrErrorCallback) {
        return this.shipmentTrackingService.getShipmentsList(activity, loginTokens, new ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>>(){

            @Override
            public void onError(RestError<HermesValidationError> error) {
                Intrinsics.checkParameterIsNotNull(error, "error");
                resultOrErrorCallback.onError(error);
            }

            @Override
            public void onResult(List<Shipment> result) {
                resultOrErrorCallback.onResult(result);
            }
        });
    }

    /**
     * Writes back those saved user items whose ids occur in the server list. For example, saved
     * ids A and X with server ids A and B store only A; saved items unknown to the server are not
     * written.
     */
    private final void loadOldKnownUserItems(List<TrackingItem> finalServerList) {
        List<TrackingItem> userTrackingItems = this.trackingItemsStorageService.loadUserTrackingItems();
        ArrayList<TrackingItem> knownItems = new ArrayList<TrackingItem>();
        ArrayList<String> serverTrackingIds = new ArrayList<String>();
        Iterator serverIterator = finalServerList.iterator();
        while (serverIterator.hasNext()) {
            TrackingItem serverTrackingItem = (TrackingItem)serverIterator.next();
            // Every server item needs a tracking id; a null one throws and stops the whole call.
            String trackingId = serverTrackingItem.getTrackingId();
            if (trackingId != null) {
                serverTrackingIds.add(trackingId);
                continue;
            }
            Intrinsics.throwNpe();
            throw null;
        }
        // A null saved list leaves knownItems empty, so only an empty update is passed to storage.
        if (userTrackingItems != null) {
            Iterator<TrackingItem> userIterator = userTrackingItems.iterator();
            do {
                if (!userIterator.hasNext()) break;
                TrackingItem it = userIterator.next();
                if (!CollectionsKt.contains(serverTrackingIds, it.getTrackingId())) continue;
                knownItems.add(it);
            } while (true);
        }
        this.trackingItemsStorageService.addOrUpdateTrackingItems(knownItems);
    }

    /**
     * Returns the HH:mm:ss part of a DATE_IN_FORMAT timestamp, or an empty string for null, empty
     * or unparsable input. The time is rendered in the default time zone, so the shown hour
     * follows the device zone, not the offset in the string.
     */
    private final String transformDateToTimeString(String dateString) {
        if (dateString != null && dateString.length() != 0) {
            Date date;
            try {
                date = DATE_IN_FORMAT.parse(dateString);
            }
            catch (ParseException parseException) {
                return "";
            }
            String result = TIME_OUT_FORMAT.format(date != null ? date : "");
            Intrinsics.checkExpressionValueIsNotNull(result, "TIME_OUT_FORMAT.format(date ?: \"\")");
            return result;
        }
        return "";
    }

    /**
     * Parses the same way as transformDateToTimeString but returns day.month.year. The empty
     * string again stands for null, empty or unparsable input.
     */
    private final String transformRedemptionDateToDateOnlyString(String dateString) {
        if (dateString != null && dateString.length() != 0) {
            Date date;
            try {
                date = DATE_IN_FORMAT.parse(dateString);
            }
            catch (ParseException parseException) {
                return "";
            }
            String result = DATE_ONLY_OUT_FORMAT.format(date != null ? date : "");
            Intrinsics.checkExpressionValueIsNotNull(result, "DATE_ONLY_OUT_FORMAT.format(date ?: \"\")");
            return result;
        }
        return "";
    }

    /**
     * Always returns an item that is not loading. Without a forecast it carries no date or times
     * and fixed stays false; a special-service forecast marks the item as fixed.
     */
    private final ExpectedDeliveryItem transformToExpectedDeliveryItem(Shipment shipment) {
        DeliveryForecast deliveryForecast = shipment.getDeliveryForecast();
        boolean fixed = false;
        ExpectedDeliveryItem expectedDeliveryItem = new ExpectedDeliveryItem();
        expectedDeliveryItem.setLoading(false);
        if (deliveryForecast == null) {
            return expectedDeliveryItem;
        }
        expectedDeliveryItem.setDate(deliveryForecast.getDeliveryDate());
        expectedDeliveryItem.setTimeEarliest(deliveryForecast.getDeliveryTimeFrom());
        expectedDeliveryItem.setTimeLatest(deliveryForecast.getDeliveryTimeTo());
        if (deliveryForecast.isSpecialService()) {
            fixed = true;
        }
        expectedDeliveryItem.setFixed(fixed);
        return expectedDeliveryItem;
    }

    /**
     * Maps the shipment type case-insensitively: OUT gives FROM_ME, IN_MATCHED gives TO_ME, and
     * null or any other value, such as IN, gives UNKNOWN.
     */
    private final ShipmentDirection transformToShipmentDirection(String it) {
        ShipmentDirection shipmentDirection = ShipmentDirection.FROM_ME;
        if (it != null) {
            // Locale.US keeps upper-casing independent of the device locale, which could otherwise
            // change letters such as i.
            Locale locale = Locale.US;
            Intrinsics.checkExpressionValueIsNotNull(locale, "Locale.US");
            String upperCase = it.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperCase, "(this as java.lang.String).toUpperCase(locale)");
            // Candidates are picked by hash code and then confirmed with equals, so a different
            // string with the same hash still ends as UNKNOWN.
            switch (upperCase.hashCode()) {
                default: {
                    break;
                }
                case 78638: {
                    if (!upperCase.equals("OUT")) break;
                    return shipmentDirection;
                }
                case -1086009366: {
                    if (!upperCase.equals("IN_MATCHED")) break;
                    return ShipmentDirection.TO_ME;
                }
            }
        }
        return ShipmentDirection.UNKNOWN;
    }

    /**
     * Returns null for a null status, and transformToTrackingHistory drops such rows. Date and
     * time are split from the same status date into day.month.year and HH:mm:ss. City and postal
     * code come from the passed address, which the caller takes from the receiver, so every row of
     * one shipment shows the same place.
     */
    private final TrackingHistoryItem transformToTrackingHistoryItem(ShipmentStatus shipmentStatus, AddressV2 addressV2) {
        if (shipmentStatus == null) {
            return null;
        }
        TrackingHistoryItem trackingHistoryItem = new TrackingHistoryItem();
        trackingHistoryItem.setStatusId(shipmentStatus.getId());
        trackingHistoryItem.setStatusDate(this.transformRedemptionDateToDateOnlyString(shipmentStatus.getDate()));
        trackingHistoryItem.setStatusTime(this.transformDateToTimeString(shipmentStatus.getDate()));
        trackingHistoryItem.setStatusDescription(shipmentStatus.getMessage());
        trackingHistoryItem.setCity(addressV2.getCity());
        trackingHistoryItem.setZipCode(addressV2.getPostalCode());
        return trackingHistoryItem;
    }

    /**
     * Builds the app model from one shipment: the shipment id becomes the tracking id as text, the
     * order id becomes the job id, and the description becomes the name. A parse failure never
     * aborts the conversion; unparsable dates stay unset or fall back as described below.
     */
    private final TrackingItem transformToTrackingItem(Shipment shipment) {
        String statusDate;
        TrackingItem trackingItem = new TrackingItem();
        trackingItem.setTrackingId(String.valueOf(shipment.getShipmentId()));
        trackingItem.setJobId(shipment.getOrderId());
        trackingItem.setName(shipment.getDescription());
        trackingItem.setShipmentDirection(this.transformToShipmentDirection(shipment.getType()));
        trackingItem.setUpdating(false);
        try {
            // A null or unparsable creation date leaves createdAt unset, and the lastModified
            // fallbacks below then copy that unset value.
            if (shipment.getCreationDate() != null) {
                SimpleDateFormat format = DATE_ONLY_IN_FORMAT;
                String creationDate = shipment.getCreationDate();
                creationDate = creationDate != null ? creationDate : "";
                trackingItem.setCreatedAt(format.parse(creationDate));
            }
        }
        catch (ParseException parseException) {
            // an unparsable creation date is left unset
        }
        try {
            // lastModified is tried with milliseconds first, then without them. If the value is
            // null, or neither format parses it, createdAt is used instead.
            if (shipment.getLastModified() != null) {
                SimpleDateFormat format = DATE_IN_WITH_MS_FORMAT;
                String lastModified = shipment.getLastModified();
                lastModified = lastModified != null ? lastModified : "";
                trackingItem.setLastModified(format.parse(lastModified));
            } else {
                trackingItem.setLastModified(trackingItem.getCreatedAt());
            }
        }
        catch (ParseException parseException) {
            // retry with the format without milliseconds
            try {
                SimpleDateFormat format = DATE_IN_FORMAT;
                String lastModified = shipment.getLastModified();
                lastModified = lastModified != null ? lastModified : "";
                trackingItem.setLastModified(format.parse(lastModified));
            }
            catch (ParseException fallbackException) {
                trackingItem.setLastModified(trackingItem.getCreatedAt());
            }
        }
        trackingItem.setNewState(shipment.getLastStatusId());
        trackingItem.setStatusDescription(shipment.getLastStatusMessage());
        trackingItem.setStatusDate(shipment.getLastStatusDate());
        // The status time comes from the first history entry when the history is non-empty,
        // otherwise from lastStatusDate. Either way it is reduced to HH:mm:ss, and an empty string
        // results if parsing fails.
        if (shipment.getStatusHistory() != null) {
            List<ShipmentStatus> statusHistory = shipment.getStatusHistory();
            if (statusHistory == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            if (!statusHistory.isEmpty()) {
                List<ShipmentStatus> latestStatusHistory = shipment.getStatusHistory();
                if (latestStatusHistory == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                statusDate = latestStatusHistory.get(0).getDate();
            } else {
                statusDate = shipment.getLastStatusDate();
            }
        } else {
            statusDate = shipment.getLastStatusDate();
        }
        trackingItem.setStatusTime(this.transformDateToTimeString(statusDate));
        trackingItem.setExpectedDeliveryItem(this.transformToExpectedDeliveryItem(shipment));
        trackingItem.setNewState(shipment.getLastStatusId());
        trackingItem.setBookedRecipientService(shipment.getBookedRecipientService());
        trackingItem.setBookableServices(shipment.getBookable());
        // The raw shipment is kept on the item. afterGson runs last, so it sees every field set
        // above.
        trackingItem.setShipment(shipment);
        trackingItem.afterGson();
        return trackingItem;
    }

    /**
     * A null shipment list yields an empty list; otherwise each shipment maps to exactly one item,
     * in the same order.
     */
    private final List<TrackingItem> transformToTrackingItems(List<Shipment> list) {
        ArrayList<TrackingItem> serverList = new ArrayList<TrackingItem>();
        if (list != null) {
            Iterator<Shipment> iterator = list.iterator();
            while (iterator.hasNext()) {
                Shipment shipment = iterator.next();
                serverList.add(this.transformToTrackingItem(shipment));
            }
        }
        return serverList;
    }

    /**
     * Applies a server list to storage in four steps, in this order. It renames items not marked
     * FROM_ME, adds or updates all items, drops local-only items unless a post-login sync is
     * running, then clears the update flags. During a sync the local-only items stay, because
     * onResult has just pushed them to the server.
     */
    private final void updateStorageServiceWithServerList(List<TrackingItem> serverList) {
        Log.i(TAG, "updating local list with " + serverList.size() + " tracking items from server");
        ArrayList<TrackingItem> renameableList = new ArrayList<TrackingItem>();
        Iterator<TrackingItem> iterator = serverList.iterator();
        while (iterator.hasNext()) {
            TrackingItem trackingItem = iterator.next();
            // Only FROM_ME items are left out of renaming; TO_ME and UNKNOWN items are passed on.
            if (trackingItem.getShipmentDirection() == ShipmentDirection.FROM_ME) continue;
            renameableList.add(trackingItem);
        }
        this.trackingItemsStorageService.renameTrackingItems(renameableList);
        this.trackingItemsStorageService.addOrUpdateTrackingItems(serverList);
        // During a sync the flag is still true here, because onResult clears it only after this
        // call returns.
        if (!this.syncLocalTrackingItems) {
            List<TrackingItem> localTrackingItems = this.filterLocalTrackingItems(serverList);
            this.trackingItemsStorageService.removeTrackingItems(localTrackingItems);
        }
        this.trackingItemsStorageService.resetAllUpdateStates();
    }

    /**
     * Signed-in refresh: fetches the user's list, optionally syncs local items, and writes the
     * list to storage unless the task was cancelled. It then clears the sync flag. The callback
     * gets true on any result, cancelled or not, and false on an error.
     */
    private final void updateTrackingItemsInBackgroundSignedIn(final Activity activity, final Callback<Boolean> callback) {
        this.updateInBackgroundTask = this.getShipmentList(activity, this.loginService.getLogin$Hermes_v7_0_2__275_productionRelease(), new ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>>(){

            @Override
            public void onError(RestError<HermesValidationError> error) {
                Intrinsics.checkParameterIsNotNull(error, "error");
                String tag = TrackingServiceApiV2Impl.Companion.getTAG();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("error getting server list (status ");
                stringBuilder.append(error.getHttpStatus());
                stringBuilder.append(')');
                Log.w(tag, stringBuilder.toString());
                // Update states are reset on failure too, so items are not left marked as
                // updating.
                TrackingServiceApiV2Impl.this.trackingItemsStorageService.resetAllUpdateStates();
                callback.accept(false);
                if (activity != null) {
                    InfoDialog.INSTANCE.handleApiError(activity, error);
                }
            }

            @Override
            public void onResult(List<Shipment> result) {
                List<TrackingItem> finalServerList = TrackingServiceApiV2Impl.this.transformToTrackingItems(result);
                // Local-only items are pushed and saved user items restored before the storage
                // update, so updateStorageServiceWithServerList still sees the sync flag as true.
                if (TrackingServiceApiV2Impl.this.syncLocalTrackingItems) {
                    TrackingServiceApiV2Impl.this.addLocalTrackingItemsToServer(finalServerList);
                    TrackingServiceApiV2Impl.this.loadOldKnownUserItems(finalServerList);
                }
                // When the task was cancelled, the list is discarded and storage is not changed;
                // the sync flag is still cleared below.
                if (TrackingServiceApiV2Impl.this.updateInBackgroundTask != null) {
                    Task task = TrackingServiceApiV2Impl.this.updateInBackgroundTask;
                    if (task == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    if (!task.isCancelled()) {
                        TrackingServiceApiV2Impl.this.updateStorageServiceWithServerList(finalServerList);
                    }
                } else {
                    TrackingServiceApiV2Impl.this.updateStorageServiceWithServerList(finalServerList);
                }
                TrackingServiceApiV2Impl.this.syncLocalTrackingItems = false;
                callback.accept(true);
                String tag = TrackingServiceApiV2Impl.Companion.getTAG();
                Log.d(tag, "end update in background");
            }
        });
    }

    /**
     * Signed-out refresh: there is no server list, so every stored tracking id is queried in one
     * request without login tokens, and the returned shipments are written back. Items are never
     * removed or renamed on this path.
     */
    private final void updateTrackingItemsInBackgroundSignedOut(final Activity activity, final Callback<Boolean> callback) {
        final List<TrackingItem> localTrackingItems = this.trackingItemsStorageService.getTrackingItems();
        this.updateInBackgroundTask = new Task();
        // With nothing stored, no request is made and the callback gets true at once. The new Task
        // has already been stored, so a later cancel still has a target.
        if (localTrackingItems.isEmpty()) {
            callback.accept(true);
            return;
        }
        StringBuilder shipmentURL = new StringBuilder();
        int size = localTrackingItems.size();
        int i = 0;
        // Builds the query string: the first id is prefixed with ?id= and every later one with
        // &id=. For example, ids A, B, C give ?id=A&id=B&id=C.
        while (i < size) {
            String separator = "&id=";
            if (i == 0) {
                separator = "?id=";
            }
            shipmentURL.append(separator);
            shipmentURL.append(localTrackingItems.get(i).getTrackingId());
            ++i;
        }
        Task task = this.updateInBackgroundTask;
        if (task != null) {
            String query = shipmentURL.toString();
            Intrinsics.checkExpressionValueIsNotNull(query, "shipmentURL.toString()");
            // The query string is passed in the tracking id argument, with null login tokens.
            Task shipmentTask = this.shipmentTrackingService.getShipment(activity, null, query, new ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>>(){

                @Override
                public void onError(RestError<HermesValidationError> restError) {
                    Intrinsics.checkParameterIsNotNull(restError, "error");
                    // On failure the callback gets false and, when an activity is given, an error
                    // dialog is shown. Storage is left unchanged.
                    callback.accept(false);
                    if (activity != null) {
                        InfoDialog.INSTANCE.handleApiError(activity, restError);
                    }
                }

                @Override
                public void onResult(List<Shipment> result) {
                    List<TrackingItem> finalServerList = TrackingServiceApiV2Impl.this.transformToTrackingItems(result);
                    // As on the signed-in path, the result is dropped if the task was cancelled,
                    // but the callback still gets true.
                    if (TrackingServiceApiV2Impl.this.updateInBackgroundTask != null) {
                        Task task = TrackingServiceApiV2Impl.this.updateInBackgroundTask;
                        if (task == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }
                        if (!task.isCancelled()) {
                            TrackingServiceApiV2Impl.this.trackingItemsStorageService.addOrUpdateTrackingItems(finalServerList);
                        }
                    } else {
                        TrackingServiceApiV2Impl.this.trackingItemsStorageService.addOrUpdateTrackingItems(finalServerList);
                    }
                    callback.accept(true);
                }
            });
            if (shipmentTask != null) {
                task.add(shipmentTask);
                return;
            }
            Intrinsics.throwNpe();
            throw null;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    @Override
    public Task addOrUpdateTrackingItems(List<TrackingItem> trackingItems) {
        Intrinsics.checkParameterIsNotNull(trackingItems, "trackingItems");
        Task task = new Task();
        for (TrackingItem trackingItem : trackingItems) {
            String trackingId = trackingItem.getTrackingId();
            if (trackingId == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            if (this.trackingItemsStorageService.findTrackingItemById(trackingId) == null) {
                this.trackingItemsStorageService.addOrUpdateTrackingItems(CollectionsKt.listOf(trackingItem));
                String localTrackingId = trackingItem.getTrackingId();
                if (localTrackingId == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                // After saving, the item is read back from storage, and that stored copy, not the
                // argument, is passed to the server push.
                Object localItem = Utils.nonNull(this.trackingItemsStorageService.findTrackingItemById(localTrackingId));
                Intrinsics.checkExpressionValueIsNotNull(localItem, (String)"Utils.nonNull(trackingIt\u2026(localItem.trackingId!!))");
                task.add(this.addTrackingItemToServerList((TrackingItem)localItem, (Callback<Boolean>)new Callback<Boolean>(){

                    // the outcome is not needed here
                    public final void accept(Boolean result) {
                    }
                }));
                continue;
            }
            // An item that is already stored is only updated locally; no server request is sent
            // for it.
            this.trackingItemsStorageService.addOrUpdateTrackingItems(CollectionsKt.listOf(trackingItem));
        }
        return task;
    }

    @Override
    public void cancelUpdateInBackground() {
        synchronized (this) {
            Log.i(TAG, "cancelling update in background");
            this.updateInBackgroundTimeout.reset();
            Task task = this.updateInBackgroundTask;
            if (task != null) {
                if (task != null) {
                    task.cancel();
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            }
            // The update flags are cleared even when no task was stored.
            this.trackingItemsStorageService.resetAllUpdateStates();
            return;
        }
    }

    @Override
    public Task getExpectedDeliveryInBackground(Activity activity, String trackingId, final Callback<ExpectedDeliveryItem> callback) {
        Intrinsics.checkParameterIsNotNull(trackingId, "trackingId");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        Task task = this.shipmentTrackingService.getShipment(activity, this.loginService.getLogin$Hermes_v7_0_2__275_productionRelease(), trackingId, new ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>>(){

            @Override
            public void onError(RestError<HermesValidationError> restError) {
                Intrinsics.checkParameterIsNotNull(restError, "error");
                callback.accept(null);
            }

            @Override
            public void onResult(List<Shipment> result) {
                if (result != null && !result.isEmpty()) {
                    callback.accept(TrackingServiceApiV2Impl.this.transformToExpectedDeliveryItem(result.get(0)));
                } else {
                    callback.accept(null);
                }
            }
        });
        if (task != null) {
            return task;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    @Override
    public Task getTrackingHistoryInBackground(Activity activity, String trackingId, final Callback<List<TrackingHistoryItem>> callback) {
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        if (trackingId == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        // Requested without login tokens. On error, and for a null or empty result (a shipment
        // older than 90 days), the callback gets null.
        Task task = this.shipmentTrackingService.getShipment(activity, null, trackingId, new ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>>(){

            @Override
            public void onError(RestError<HermesValidationError> restError) {
                Intrinsics.checkParameterIsNotNull(restError, "error");
                callback.accept(null);
            }

            @Override
            public void onResult(List<Shipment> result) {
                // Only the first returned shipment is turned into history rows.
                callback.accept(result != null && !result.isEmpty() ? TrackingServiceApiV2Impl.this.transformToTrackingHistory(result.get(0)) : null);
            }
        });
        if (task != null) {
            return task;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    @Override
    public Task getTrackingItemsInBackground(Activity activity, String trackingId, final ResultOrErrorCallback<List<TrackingItem>, RestError<HermesValidationError>> resultOrErrorCallback) {
        Intrinsics.checkParameterIsNotNull(trackingId, "trackingId");
        Intrinsics.checkParameterIsNotNull(resultOrErrorCallback, "callback");
        Task task = this.shipmentTrackingService.getShipment(activity, this.loginService.getLogin$Hermes_v7_0_2__275_productionRelease(), trackingId, new ResultOrErrorCallback<List<Shipment>, RestError<HermesValidationError>>(){

            @Override
            public void onError(RestError<HermesValidationError> restError) {
                Intrinsics.checkParameterIsNotNull(restError, "error");
                resultOrErrorCallback.onError(restError);
            }

            @Override
            public void onResult(List<Shipment> result) {
                resultOrErrorCallback.onResult(TrackingServiceApiV2Impl.this.transformToTrackingItems(result));
            }
        });
        if (task != null) {
            return task;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    /**
     * Arms a one-time sync for the next signed-in background update; nothing is sent until that
     * update runs.
     */
    public final void onLoginAction() {
        this.syncLocalTrackingItems = true;
    }

    /**
     * Resets the cooldown, cancels any running background update and clears all stored items, so
     * the next update starts from empty storage.
     */
    public final void onLogoutAction() {
        Log.i((String)TAG, (String)"onLogoutAction()");
        this.updateInBackgroundTimeout.reset();
        Task pendingTask = this.updateInBackgroundTask;
        if (pendingTask != null) {
            pendingTask.cancel();
        }
        this.trackingItemsStorageService.clearStorageService();
    }

    @Override
    public Task removeTrackingItems(Activity activity, List<TrackingItem> trackingItems, final ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> resultOrErrorCallback) {
        Intrinsics.checkParameterIsNotNull(trackingItems, "trackingItems");
        Intrinsics.checkParameterIsNotNull(resultOrErrorCallback, "callback");
        Task task = new Task();
        Iterator<TrackingItem> iterator = trackingItems.iterator();
        while (iterator.hasNext()) {
            final TrackingItem localTrackingItem = iterator.next();
            LoginTokens loginTokens = this.loginService.getLogin$Hermes_v7_0_2__275_productionRelease();
            // Sign-in state and tokens are checked again for each item.
            if (this.loginService.isSignedIn() && loginTokens != null) {
                String trackingId = localTrackingItem.getTrackingId();
                if (trackingId == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                Task deleteTask = this.shipmentTrackingService.deleteShipment(activity, loginTokens, trackingId, new ResultOrErrorCallback<Boolean, RestError<HermesValidationError>>(){

                    @Override
                    public void onError(RestError<HermesValidationError> error) {
                        Intrinsics.checkParameterIsNotNull(error, "error");
                        String tag = TrackingServiceApiV2Impl.Companion.getTAG();
                        Log.w(tag, "could not remove tracking item from server, trying again later");
                        String secureTag = TrackingServiceApiV2Impl.Companion.getTAG();
                        Intrinsics.checkExpressionValueIsNotNull(secureTag, "TAG");
                        KotlinUtilKt.secureLog(secureTag, "tracking item " + localTrackingItem.getTrackingId());
                        // A 404 whose first API error has code 903 is treated as success: the item
                        // is removed locally and the callback gets true. Any other error leaves
                        // the item stored and is forwarded.
                        if (error.getHttpStatus() == 404) {
                            if (error.hasApiErrors()) {
                                List<HermesValidationError> list = error.getApiErrors();
                                if (list != null) {
                                    HermesValidationError apiError = list.get(0);
                                    if (apiError != null && apiError.getCode() == 903) {
                                        TrackingServiceApiV2Impl.this.trackingItemsStorageService.removeTrackingItems(CollectionsKt.listOf(localTrackingItem));
                                        resultOrErrorCallback.onResult(true);
                                        return;
                                    }
                                }
                                resultOrErrorCallback.onError(error);
                                return;
                            }
                            resultOrErrorCallback.onError(error);
                            return;
                        }
                        resultOrErrorCallback.onError(error);
                    }

                    @Override
                    public void onResult(Boolean result) {
                        // The local copy is removed only after the server confirms the deletion.
                        TrackingServiceApiV2Impl.this.trackingItemsStorageService.removeTrackingItems(CollectionsKt.listOf(localTrackingItem));
                        resultOrErrorCallback.onResult(true);
                    }
                });
                if (deleteTask != null) {
                    task.add(deleteTask);
                    continue;
                }
                Intrinsics.throwNpe();
                throw null;
            }
            // When signed out, the item is removed locally right away, without a request.
            this.trackingItemsStorageService.removeTrackingItems(CollectionsKt.listOf(localTrackingItem));
        }
        return task;
    }

    @Override
    public List<TrackingHistoryItem> transformToTrackingHistory(Shipment shipment) {
        List<TrackingHistoryItem> list = new ArrayList<TrackingHistoryItem>();
        if ((shipment == null ? null : shipment.getStatusHistory()) != null) {
            List<ShipmentStatus> statusHistory = shipment.getStatusHistory();
            if (statusHistory == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            Iterator<ShipmentStatus> iterator = statusHistory.iterator();
            while (iterator.hasNext()) {
                ShipmentStatus shipmentStatus = iterator.next();
                AddressV2 addressV2 = shipment.getReceiver();
                if (addressV2 != null) {
                    TrackingHistoryItem trackingHistoryItem = this.transformToTrackingHistoryItem(shipmentStatus, addressV2);
                    if (trackingHistoryItem == null) continue;
                    list.add(trackingHistoryItem);
                    continue;
                }
                Intrinsics.throwNpe();
                throw null;
            }
        }
        return list;
    }

    @Override
    public Task updateDescription(Activity activity, final TrackingItem trackingItem, final ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> resultOrErrorCallback) {
        Intrinsics.checkParameterIsNotNull(trackingItem, "trackingItem");
        Intrinsics.checkParameterIsNotNull(resultOrErrorCallback, "callback");
        LoginTokens loginTokens = this.loginService.getLogin$Hermes_v7_0_2__275_productionRelease();
        String trackingId = trackingItem.getTrackingId();
        if (trackingId == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        String name = trackingItem.getName();
        if (name == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        Task task = this.shipmentTrackingService.updateShipment(activity, loginTokens, trackingId, name, new ResultOrErrorCallback<Boolean, RestError<HermesValidationError>>(){

            @Override
            public void onError(RestError<HermesValidationError> restError) {
                Intrinsics.checkParameterIsNotNull(restError, "error");
                // Every error ends in onError. A 404 whose first API error has code 903 also
                // removes the item from storage first; other 404s and all other statuses leave
                // storage untouched.
                if (restError.getHttpStatus() == 404) {
                    if (restError.hasApiErrors()) {
                        List<HermesValidationError> list = restError.getApiErrors();
                        if (list != null) {
                            HermesValidationError apiError = list.get(0);
                            if (apiError != null && apiError.getCode() == 903) {
                                TrackingServiceApiV2Impl.this.trackingItemsStorageService.removeTrackingItems(CollectionsKt.listOf(trackingItem));
                            }
                        }
                    }
                } else {
                    resultOrErrorCallback.onError(restError);
                    return;
                }
                resultOrErrorCallback.onError(restError);
            }

            @Override
            public void onResult(Boolean result) {
                TrackingServiceApiV2Impl.this.trackingItemsStorageService.renameTrackingItem(trackingItem);
                resultOrErrorCallback.onResult(true);
            }
        });
        if (task != null) {
            return task;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    @Override
    public void updateTrackingItemsInBackground(Activity activity, boolean cancelOldRequest, Callback<Boolean> callback) {
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        if (cancelOldRequest) {
            this.cancelUpdateInBackground();
        }
        if (!this.trackingItemsStorageService.isUpdating() && !this.updateInBackgroundTimeout.isCoolingDown()) {
            Log.d(TAG, "starting update in background");
            // The cooldown is started here, before any request is sent.
            this.updateInBackgroundTimeout.newEvent();
            // Old items are pruned before either branch reads storage, so they are neither queried
            // nor synced.
            this.trackingItemsStorageService.removeTrackingItemsOlderThan90Days();
            if (this.loginService.isSignedIn()) {
                this.updateTrackingItemsInBackgroundSignedIn(activity, callback);
            } else {
                this.updateTrackingItemsInBackgroundSignedOut(activity, callback);
            }
        } else {
            Log.i(TAG, "update in background already in progress or cooldown not over yet -> ignoring new call");
            callback.accept(true);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object defaultConstructorMarker) {
            this();
        }

        /**
         * Lets the anonymous callback classes log under the same tag as this class.
         */
        public final String getTAG() {
            return TAG;
        }
    }

}
