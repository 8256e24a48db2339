/*
 * Keeps the app's list of tracked shipments in memory and mirrors it to string storage as Gson
 * JSON, together with user-chosen names for outgoing shipments and per-shipment booking
 * information. Loading happens once in the constructor: first the items, then the saved names are
 * laid over them. Changes go through addOrUpdateTrackingItems, which merges each incoming item
 * with the stored one, re-sorts, saves and then informs registered listeners. Booking information
 * is loaded lazily on first use and written back after every change. Push-message bundles are
 * turned into status and delivery-forecast updates and fed through the same merge path.
 */
package de.dallera.app.services

import android.os.Bundle
import android.util.Log

import com.google.gson.reflect.TypeToken

import de.dallera.app.models.ExpectedDeliveryItem
import de.dallera.app.models.ShipmentDirection
import de.dallera.app.models.ShipmentFilter
import de.dallera.app.models.TrackingItem
import de.dallera.app.models.TrackingItemOld
import de.dallera.app.models.gson.GsonUtil
import de.dallera.app.models.gson.edl.BookableDetails
import de.dallera.app.models.gson.edl.BookableInfo
import de.dallera.app.models.gson.edl.BookableStatus
import de.dallera.app.models.gson.shipments.Shipment
import de.dallera.app.models.gson.shipments.ShipmentStatus
import de.dallera.app.models.notifications.PushTrackingExtraKeys
import de.dallera.app.models.util.ShipmentFilters
import de.dallera.app.services.Login.LoginService
import de.dallera.app.util.DateUtil
import de.dallera.app.util.format
import de.dallera.app.util.getDate
import de.dallera.app.util.olderThan
import de.dallera.app.util.parse

import java.util.Arrays
import java.util.Collections
import java.util.Date

/**
 * The primary constructor takes the default name before the login service; the secondary
 * constructor accepts them in the other order.
 */
open class TrackingItemsStorageService(
        private val storage: StorageService,
        private val unnamedTrackingItemName: String,
        private val loginService: LoginService) {

    /**
     * Storage keys: the item list, the per-user copy (the username is appended directly), the
     * names map and the booking map.
     */
    companion object {
        val TAG: String = TrackingItemsStorageService::class.java.simpleName

        const val TRACKING_NAMES_FROM_ME_KEY = "dallera_shipment_names_from_me"
        const val USER_TRACKING_ITEMS_KEY = "dallera_user_tracking_items"
        const val TRACKING_ITEMS_KEY = "trackingItems"
        const val KEY_OF_KNOWN_BOOKING_INFO = "dallera_shipment_known_booking_info"
    }

    enum class ServiceEvent {
        ShipmentAdded,
        ShipmentRemoved,
        ServiceUpdate
    }

    /**
     * Listeners are compared by identity when added, and the list is copied before each
     * notification, so a callback may add or remove listeners.
     */
    private val listeners = ArrayList<ServiceListener>()
    /**
     * Kept in display order; sortListByFilter replaces its contents in place, so references handed
     * out by getTrackingItems see the new order.
     */
    private val trackingItems = ArrayList<TrackingItem>()

    private var trackingNamesFromMe: MutableMap<String, String> = HashMap()
    /**
     * Null until the first booking method calls loadBookingInfo, which always leaves a map here.
     */
    private var bookingInfoOfShipments: MutableMap<String, BookableInfo>? = null

    /**
     * Remembered so that every later add or update re-sorts by the same filter.
     */
    private var listSortFilter = ShipmentFilter.SORT_LAST_MODIFIED

    /**
     * Must stay below the property initializers: the fields above are set in declaration order,
     * and both loaders use them. Names load after items so they can overwrite item names. Because
     * loadTrackingItems is open, an override runs here before the subclass's own fields are
     * initialized.
     */
    init {
        loadTrackingItems()
        loadTrackingItemNamesFromMe()
    }

    constructor(storage: StorageService, loginService: LoginService, defaultTrackingName: String) : this(storage, defaultTrackingName, loginService)

    // region util
    private fun checkForSurveyTestShipment(item: TrackingItem) {
        // Applies only to these two fixed tracking ids; they get a fixed name, the job id
        // "TestOnly", state 5 and a last-modified time of either now or 24 hours ago.
        if (item.trackingId == "21000044000042") {
            item.name = "Survey Yesterday"
            item.jobId = "TestOnly"
            item.lastModified = DateUtil.subtractTime(Date(), DateUtil.hoursToMillis(24.0))
            item.newState = 5
        } else if (item.trackingId == "21000088000042") {
            item.name = "Survey Today"
            item.jobId = "TestOnly"
            item.lastModified = Date()
            item.newState = 5
        }
    }

    private fun deleteTrackingItems() {
        // Removes only the main list key. The per-user copy, the names map and the booking map
        // stay in storage.
        deleteTrackingItemsFromPreferences(TRACKING_ITEMS_KEY)
    }

    private fun deleteTrackingItemsFromPreferences(key: String) {
        storage.removeString(key)
    }

    /**
     * Returns null when the bundle has no forecast date. The date is read as yyyy-MM-dd and
     * rewritten as dd.MM.yyyy; if parsing yields null, the item carries a null date but still
     * keeps the start and end times.
     */
    private fun extractExpectedDelivery(bundle: Bundle): ExpectedDeliveryItem? {
        val date = bundle.getString(PushTrackingExtraKeys.DELIVERY_FORECAST_DATE.key)
        return date?.let {
            ExpectedDeliveryItem(
                    it.parse("yyyy-MM-dd")?.format("dd.MM.yyyy"),
                    bundle.getString(PushTrackingExtraKeys.DELIVERY_FORECAST_TIME_START.key),
                    bundle.getString(PushTrackingExtraKeys.DELIVERY_FORECAST_TIME_END.key)
            )
        }
    }

    /**
     * Builds a status code from three bundle values joined by "-". A missing reason or location
     * becomes the text "null", because String plus null appends "null"; status "X", no reason and
     * location "Y" give "X-null-Y". The timestamp is written in ISO form with a zone offset, and
     * the message is looked up by the combined code.
     */
    private fun extractShipmentStatus(bundle: Bundle, messageTimestamp: Date?): ShipmentStatus? {
        val statusBase = bundle.getString(PushTrackingExtraKeys.SHIPMENT_STATUS_CODE.key)
        return statusBase?.let {
            val code = statusBase +
                    "-" + bundle.getString(PushTrackingExtraKeys.SHIPMENT_STATUS_REASON.key) +
                    "-" + bundle.getString(PushTrackingExtraKeys.SHIPMENT_STATUS_LOCATION.key)
            return ShipmentStatus(
                    code,
                    messageTimestamp?.let { date -> date.format("yyyy-MM-dd'T'HH:mm:ssZ") },
                    ShipmentStatus.messageById(code)
            )
        }
    }

    /**
     * True when either side is null. Otherwise it is true only if all four bookable flags in the
     * status (delivery date, storage place, parcel shop, neighbour) match the matching service
     * kind in the details.
     */
    private fun hasEqualsBookingState(state: BookableStatus?, info: BookableDetails?) =
            state == null || info == null || (state.deliveryDate.isBookable == info.isDayService() &&
                    state.storagePlace.isBookable == info.isPlaceService() &&
                    state.parcelShop.isBookable == info.isShopService() &&
                    state.neighbour.isBookable == info.isNeighbourService())

    /**
     * A placeholder counts as having children when another stored item's jobId equals its
     * trackingId; the identity check keeps the item from matching itself.
     */
    private fun hasJobAnyChildTrackingItems(item: TrackingItem): Boolean {
        for (itemSearch in trackingItems) {
            if (item.trackingId == itemSearch.jobId && item !== itemSearch) {
                return true
            }
        }
        return false
    }
    // endregion

    // region Booking information
    private fun loadBookingInfo() {
        // Returns null when nothing is stored, and Gson also returns null for a stored JSON null,
        // so the check below covers both cases.
        val storedBookingInfo = storage.loadString(KEY_OF_KNOWN_BOOKING_INFO, null)
        if (storedBookingInfo != null) {
            bookingInfoOfShipments = GsonUtil.createGson().fromJson(storedBookingInfo, object : TypeToken<HashMap<String, BookableInfo>>() {}.type)
        }
        if (bookingInfoOfShipments == null) {
            bookingInfoOfShipments = HashMap()
        }
    }

    private fun loadTrackingItemNamesFromMe() {
        val storedNames = storage.loadString(TRACKING_NAMES_FROM_ME_KEY)
        if (storedNames != null) {
            val gson = GsonUtil.createGson()
            trackingNamesFromMe = gson.fromJson(storedNames, object : TypeToken<HashMap<String, String>>() {}.type)
        }
        // use loaded names to update items
        updateNamesOfTrackingItems()
    }

    /**
     * Missing data reads as "[]", which gives an empty list. If the current format fails to parse,
     * the data is read as the older item format, converted and written back under the same key. If
     * that also fails, the key is deleted and an empty list is returned, so corrupt storage is
     * lost rather than retried.
     */
    private fun loadTrackingItemsFromStorage(key: String): List<TrackingItem> {
        val storedShipments = storage.loadString(key, "[]")
        try {
            val gson = GsonUtil.createGson()
            // full item and try to convert - switch to other method if convince works.
            val items = gson.fromJson(storedShipments, Array<TrackingItem>::class.java)
            // The result is a fixed-size list. Callers copy it with addAll and do not change it in
            // place.
            return Arrays.asList(*items)

        } catch (e: Exception) {
            return try {
                // backwards migration if the convince to the new format fails
                val items = GsonUtil.createGson().fromJson(storedShipments, Array<TrackingItemOld>::class.java)
                val newlist = ArrayList<TrackingItem>(items.size)
                for (item in items) {
                    newlist.add(item.convertToNew())
                }
                saveTrackingItemsToPreferences(key, newlist)
                newlist
            } catch (e: Exception) {
                // if failed again, reset information
                deleteTrackingItemsFromPreferences(key)
                listOf()
            }
        }
    }

    /**
     * Loads the map first if needed, so that saving cannot write a null map over the stored data.
     */
    private fun removeBookingInfoForShipment(trackingId: String) {
        if (bookingInfoOfShipments == null)
            loadBookingInfo()
        bookingInfoOfShipments?.remove(trackingId)
        saveBookingInfo()
    }

    private fun saveBookingInfo() {
        storage.saveString(KEY_OF_KNOWN_BOOKING_INFO, GsonUtil.createGson().toJson(bookingInfoOfShipments))
    }

    private fun saveTrackingItemNamesFromMe() {
        storage.saveString(TRACKING_NAMES_FROM_ME_KEY, GsonUtil.createGson().toJson(trackingNamesFromMe))
    }

    private fun saveTrackingItemsToPreferences(key: String, list: List<TrackingItem>) {
        storage.saveString(key, GsonUtil.createGson().toJson(list))
    }

    /**
     * Mirrors the list under a per-user key only while signed in. A username "u1" gives the key
     * "dallera_user_tracking_itemsu1". lastKnownUsername is force-unwrapped, so being signed in
     * must imply a known username.
     */
    private fun saveUserTrackingItems() {
        if (loginService.isSignedIn()) {
            saveTrackingItemsToPreferences(USER_TRACKING_ITEMS_KEY + loginService.lastKnownUsername!!, trackingItems)
        }
    }
    // endregion

    // region Tracking service functions
    private fun sortListByFilter(filter: ShipmentFilter): Boolean {
        // The sorted list is applied only when its size matches the current list; otherwise the
        // order is left unchanged and false is returned.
        val helpList = ShipmentFilters.sortListByFilter(trackingItems, filter)
        if (helpList.size == trackingItems.size) {
            trackingItems.clear()
            trackingItems.addAll(helpList)
            return true
        }
        return false
    }

    /**
     * Only non-empty stored names overwrite item names; an empty entry leaves the current name in
     * place.
     */
    private fun updateNamesOfTrackingItems() {
        for (item in trackingItems) {
            trackingNamesFromMe[item.trackingId]?.let {
                if (!it.isEmpty())
                    item.name = it
            }
        }
    }

    /**
     * Fills a fresh server item with what only the local copy knows: name, old state, creation
     * time and push flag. A booked recipient service whose text contains "null" is replaced by the
     * old one, but only if the old text does not contain "null". An empty forecast takes the old
     * forecast unless the old one is still loading. When the new timestamp is older than the
     * stored one, the stored timestamp, state, history and forecast win. A null new timestamp
     * skips that check.
     */
    private fun updateNewFromExistingTrackingItem(newItem: TrackingItem, existingItem: TrackingItem) {
        newItem.name = existingItem.name
        if (newItem.bookedRecipientService != null && newItem.bookedRecipientService?.text != null && newItem.bookedRecipientService!!.text!!.contains("null") && existingItem.bookedRecipientService != null && existingItem.bookedRecipientService?.text != null && !existingItem.bookedRecipientService!!.text!!.contains("null")) {
            // prevents that loss of recipient service
            newItem.bookedRecipientService = existingItem.bookedRecipientService
        }
        newItem.oldState = existingItem.oldState
        newItem.createdAt = existingItem.createdAt
        newItem.hasPushSubscription = existingItem.hasPushSubscription
        // Um einen leeren Prediction Wert zu erhalten.
        if (newItem.expectedDeliveryItem == null && existingItem.expectedDeliveryItem != null && !existingItem.expectedDeliveryItem!!.isLoading) {
            newItem.expectedDeliveryItem = existingItem.expectedDeliveryItem
        }

        // keep the state of the existing item if it is newer than the new one
        newItem.lastModified?.let { lastModifiedOfNewItem ->
            if (lastModifiedOfNewItem.olderThan(existingItem.lastModified)) {
                newItem.lastModified = existingItem.lastModified
                newItem.newState = existingItem.shipment?.stateFromHistory ?: existingItem.oldState
                newItem.shipment?.statusHistory = existingItem.shipment?.statusHistory
                newItem.expectedDeliveryItem = existingItem.expectedDeliveryItem
            }
        }
    }
    // endregion

    // region API (consumer functions)
    fun addOrUpdateTrackingItems(newTrackingItems: List<TrackingItem>) {
        val newItems = ArrayList<TrackingItem>()
        // Uses the same monitor as the @Synchronized methods, so those cannot run while a merge is
        // in progress. Listeners are also called while this lock is held.
        synchronized(this)
        {
            // Add Shipments
            for (item in newTrackingItems) {
                // Every incoming item needs a non-null trackingId; a null one throws here.
                val existingItem = findTrackingItemById(item.trackingId!!)
                checkForSurveyTestShipment(item)
                if (existingItem != null) {
                    updateNewFromExistingTrackingItem(item, existingItem)
                    // The stored item is replaced near its old slot. In [A,B,C], updating B
                    // removes it at index 1, leaving [A,C]; 1 < 2, so the new B goes to index 2,
                    // giving [A,C,B]. Updating the last item C puts it back at the end. The sort
                    // further down sets the final order anyway.
                    var index = trackingItems.indexOf(existingItem)
                    trackingItems.removeAt(index)
                    if (index < trackingItems.size) index++
                    trackingItems.add(index, item)
                } else {
                    if (item.name.isNullOrEmpty()) {
                        item.name = unnamedTrackingItemName
                    }
                    // A new item that arrives in state 5 also gets old state 5.
                    if (item.newState == 5)
                        item.oldState = item.newState
                    trackingItems.add(item)
                    newItems.add(item)
                }
            }
            // Set default names of tracking items
            for (item in newTrackingItems) {
                // Runs for every incoming item, merged or new. When hasName returns false for the
                // default name, outgoing items take the receiver's full name (shipment and
                // receiver must be non-null) and all others take the default name. Items without a
                // job id use their tracking id as job id.
                if (!item.hasName(unnamedTrackingItemName)) {
                    item.name = if (item.shipmentDirection == ShipmentDirection.FROM_ME) item.shipment!!.receiver!!.fullName
                    else unnamedTrackingItemName
                }
                if (!item.hasJobId()) {
                    item.jobId = item.trackingId
                }
            }

            // Iterates over a copy so that removing from trackingItems does not break the loop. A
            // placeholder is dropped once a real item points at it through its jobId.
            for (item in ArrayList(trackingItems)) {
                if (!item.isPlaceholder) continue
                if (hasJobAnyChildTrackingItems(item))
                    trackingItems.remove(item)
            }

            // Invoke all updates!
            updateNamesOfTrackingItems()
            sortListByFilter(listSortFilter)
            saveTrackingItems()
            // Only items that were not stored before are reported as added. A general update is
            // always sent, even when nothing changed.
            if (newItems.isNotEmpty())
                notifyListeners(ServiceEvent.ShipmentAdded, newItems)
            notifyListeners()
        }
    }

    /**
     * A placeholder uses its tracking id as its own job id, so a later item with that job id makes
     * addOrUpdateTrackingItems remove it.
     */
    fun addPlaceHolderTrackingItem(trackingId: String) {
        val item = TrackingItem()
        item.name = unnamedTrackingItemName
        item.trackingId = trackingId
        item.jobId = trackingId
        item.createdAt = Date()
        item.shipmentDirection = ShipmentDirection.UNKNOWN
        addOrUpdateTrackingItems(listOf(item))
    }

    fun addServiceListener(listener: ServiceListener) {
        for (item in listeners) {
            if (item === listener) {
                return
            }
        }
        listeners.add(listener)
    }

    /**
     * Changes only the in-memory flags and the saved list. Listeners are not notified.
     */
    fun clearAllPushSubscription() {
        Log.d("PUSH", "storage - clear all subscriptions")
        for (item in trackingItems) {
            item.hasPushSubscription = false
        }
        saveTrackingItems()
    }

    fun clearAllUpdateBadges() {
        clearUpdateBadgeForItems(trackingItems)
    }

    /**
     * A null list clears nothing, but the list is still saved.
     */
    fun clearPushSubscriptionForShipments(trackingIds: List<String?>?) {
        Log.d("PUSH", "storage - clear some subscriptions")
        for (item in trackingItems) {
            if ((trackingIds?.contains(item.trackingId) == true)) {
                item.hasPushSubscription = false
            }
        }
        saveTrackingItems()
    }

    /**
     * This function clears and forget all shipments stored in the service.
     */
    fun clearStorageService() {
        Log.i(TAG, "clearing tracking item storage service")
        deleteTrackingItems()
        trackingItems.clear()
        notifyListeners()
    }

    /**
     * The parameter shadows the field. Items are looked up by id, so copies from outside work;
     * each needs a non-null trackingId. Storage and listeners are touched only when at least one
     * stored item was actually marked as read.
     */
    fun clearUpdateBadgeForItems(trackingItems: List<TrackingItem>) {
        var refresh = false
        for (itemToRemove in trackingItems) {
            val existItem = findTrackingItemById(itemToRemove.trackingId!!)
            if (existItem != null && existItem.isUpdated) {
                existItem.markUpdateAsRead()
                refresh = true
            }
        }
        if (refresh) {
            saveTrackingItems()
            notifyListeners()
        }
    }

    /**
     * Counts over the list passed in, not the stored list. Holding the lock only helps when that
     * list is the stored one.
     */
    @Synchronized
    fun countOfUpdates(itemsList: List<TrackingItem>): Int {
        var count = 0
        for (item in itemsList) item.let {
            if (item.isUpdated) count++
        }
        return count
    }

    /**
     * This Method searches for the TrackingID in loaded list and returns it.
     *
     * @param trackingId
     * @return TrackingItem to the given Tracking ID or null, if not found.
     */
    fun findTrackingItemById(trackingId: String): TrackingItem? {
        // Linear search that returns the first match; items with a null trackingId never match.
        for (item in trackingItems) {
            item.trackingId?.let {
                if (it == trackingId) {
                    return item
                }
            }
        }
        return null
    }

    /**
     * Use this with TrackingID to get known booking information, or create empty one.
     * You can use this information to prohibit repetitive service calls or use already offered booking information
     *
     * @param shipmentId
     * @return the known booking information or a new empty one
     */
    fun getBookingInfoOfShipment(shipmentId: String): BookableInfo {
        // If the shipment has no zip yet, the zip is taken from the receiver's postal code when
        // the direction is known and receiver data exists, and it is saved through the zip
        // overload. An unknown tracking id returns an empty, unsaved BookableInfo.
        if (bookingInfoOfShipments == null) {
            loadBookingInfo()
        }
        val bookingItem: BookableInfo = bookingInfoOfShipments?.get(shipmentId) ?: BookableInfo()
        if (bookingItem.zip == null) {
            val shipment = findTrackingItemById(shipmentId) ?: return bookingItem
            if (shipment.shipmentDirection != ShipmentDirection.UNKNOWN && shipment.shipment != null && shipment.shipment!!.receiver != null) {
                bookingItem.zip = shipment.shipment!!.receiver!!.postalCode
                storeToBookingInfo(shipmentId, bookingItem.zip)
            }
            return bookingItem
        }
        return bookingItem
    }

    /**
     * This Method provide an unmodifiable copy of the loaded Shipments List.
     *
     * @param filter
     * @return Unmodifiable List
     */
    fun getFilteredTrackingItems(filter: ShipmentDirection): List<TrackingItem> {
        // A call with a single direction resolves to this overload rather than the vararg one.
        val newList = ArrayList<TrackingItem>()
        for (item in trackingItems) {
            if (item.shipmentDirection == filter) {
                newList.add(item)
            }
        }
        return Collections.unmodifiableList<TrackingItem>(newList)
    }

    fun getFilteredTrackingItems(vararg filter: ShipmentDirection): List<TrackingItem> {
        val newList = ArrayList<TrackingItem>()
        // The map serves as a set of wanted directions; only the key matters, and any non-null
        // value marks a match. Repeated directions collapse into one key, and an empty argument
        // list returns an empty list.
        val arrrayList = HashMap<ShipmentDirection, String>()
        for (direction in filter) {
            arrrayList[direction] = "placeholder"
        }
        for (item in trackingItems) {
            if (arrrayList[item.shipmentDirection] != null) {
                newList.add(item)
            }
        }
        return Collections.unmodifiableList<TrackingItem>(newList)
    }

    /**
     * This Method provide an unmodifiable copy of the loaded Shipments List.
     *
     * @return Unmodifiable List
     */
    fun getTrackingItems(): List<TrackingItem> {
        // Collections.unmodifiableList gives a read-only view of the live list, not a copy, so it
        // reflects later adds, removals and re-sorts made by this service.
        return Collections.unmodifiableList<TrackingItem>(trackingItems)
    }

    /**
     * This Method provide an unmodifiable copy of the loaded Shipments List.
     *
     * @param classification
     * @return Unmodifiable List
     */
    fun getTrackingItemsWithStatus(classification: Int): List<TrackingItem> {
        val itemsList = ArrayList<TrackingItem>()
        for (item in trackingItems) {
            // Exact match on newState; items whose state is stored under another field are not
            // counted.
            if (item.newState == classification) {
                itemsList.add(item)
            }
        }
        return Collections.unmodifiableList<TrackingItem>(itemsList)
    }

    /**
     * This method returns the count of all items with updates
     *
     * @return Int - Count of the item sets to new
     */
    fun getUpdatedCount(): Int {
        var count = 0
        for (item in trackingItems)
            item.let {
                if (item.isUpdated) count++
            }
        return count
    }

    /**
     * This method returns all items with updates
     *
     * @return Unmodifiable List
     */
    fun getUpdatedTrackingItems(): List<TrackingItem> {
        val items = ArrayList<TrackingItem>()
        for (item in trackingItems)
            if (item.isUpdated) {
                items.add(item)
            }

        return Collections.unmodifiableList<TrackingItem>(items)
    }

    /**
     * Checks only the list passed in and returns on the first updated item.
     */
    @Synchronized
    fun hasUpdatedItems(itemsList: List<TrackingItem>): Boolean {
        for (item in itemsList) item.let {
            if (item.isUpdated)
                return true
        }
        return false
    }

    @Synchronized
    fun isUpdating(): Boolean {
        // Returns true while any stored item is still marked as updating, for example during a
        // refresh.
        for (item in trackingItems) item?.let {
            if (item.isUpdating) return true
        }
        return false
    }

    protected open fun loadTrackingItems() {
        trackingItems.addAll(loadTrackingItemsFromStorage(TRACKING_ITEMS_KEY))
    }

    // region user related system storing as registration support
    fun loadUserTrackingItems(): List<TrackingItem>? {
        // Null means signed out; an empty list means nothing is stored for this user. Loading can
        // also migrate or delete the per-user data, as in loadTrackingItemsFromStorage.
        return if (loginService.isSignedIn())
            loadTrackingItemsFromStorage(USER_TRACKING_ITEMS_KEY + loginService.lastKnownUsername!!)
        else null
    }
    // endregion

    /**
     * This method notifies all Service Listener about often happened stuff of interests
     *
     * @param whatHappened - Any value of from the listener intents
     * @param shipments    - The item list of the changes (if it has sense)
     */
    protected open fun notifyListeners(whatHappened: ServiceEvent = ServiceEvent.ServiceUpdate, shipments: List<TrackingItem> = listOf()) {
        // Each call dispatches only one event type, so callers that want both the specific event
        // and a general refresh call this twice.
        if (whatHappened == ServiceEvent.ShipmentAdded)
            for (item in ArrayList(listeners)) {
                item.onShipmentsAdded(shipments)
            }
        if (whatHappened == ServiceEvent.ShipmentRemoved)
            for (item in ArrayList(listeners)) {
                item.onShipmentsRemoved(shipments)
            }
        if (whatHappened == ServiceEvent.ServiceUpdate)
            for (item in ArrayList(listeners)) {
                item.onServiceUpdate(this)
            }
    }

    fun removeServiceListener(listener: ServiceListener) {
        listeners.remove(listener)
    }

    /**
     * The parameter shadows the field, so the stored list is reached through this.trackingItems.
     * For each removed item, the saved custom name (outgoing shipments only) and the booking entry
     * are also removed. Listeners receive the list that was passed in, not only the items that
     * were found.
     */
    fun removeTrackingItems(trackingItems: List<TrackingItem>) {
        var refresh = false
        for (itemToRemove in trackingItems) {
            val existItem = findTrackingItemById(itemToRemove.trackingId!!)
            if (existItem != null) {
                if (existItem.shipmentDirection == ShipmentDirection.FROM_ME) {
                    trackingNamesFromMe.remove(existItem.trackingId)
                    saveTrackingItemNamesFromMe()
                }
                removeBookingInfoForShipment(existItem.trackingId!!)
                this.trackingItems.remove(existItem)
                refresh = true
            }
        }
        if (refresh) {
            saveTrackingItems()
            notifyListeners(ServiceEvent.ShipmentRemoved, trackingItems)
            notifyListeners()
        }
    }

    /**
     * Collects the items first and removes them afterwards, because removeTrackingItems changes
     * the list this loop walks.
     */
    fun removeTrackingItemsOlderThan90Days() {
        val removeList = ArrayList<TrackingItem>()
        for (item in trackingItems) {
            if (item.isOlderThen90Days) {
                removeList.add(item)
            }
        }
        removeTrackingItems(removeList)
    }

    fun renameTrackingItem(changedItem: TrackingItem) {
        renameTrackingItems(listOf(changedItem))
    }

    /**
     * A null trackingId throws at once; items renamed earlier in the same call stay renamed in
     * memory but are not saved. For outgoing shipments the name is also stored in the names map,
     * so it must be non-null. The map survives reloads and overrides server names in
     * addOrUpdateTrackingItems.
     */
    fun renameTrackingItems(changedItems: List<TrackingItem>) {
        var refresh = false
        for (changedItem in changedItems) {
            val changedTrackingId = changedItem.trackingId
                    ?: throw NullPointerException()

            val changedName = changedItem.name
            val existingTrackingItem = findTrackingItemById(changedTrackingId)
            if (existingTrackingItem != null) {
                existingTrackingItem.name = changedName
                if (existingTrackingItem.shipmentDirection == ShipmentDirection.FROM_ME) {
                    trackingNamesFromMe[existingTrackingItem.trackingId!!] = existingTrackingItem.name!!
                }
                refresh = true
            }
        }
        if (refresh) {
            saveTrackingItemNamesFromMe()
            saveTrackingItems()
            notifyListeners()
        }
    }

    @Synchronized
    fun resetAllUpdateStates() {
        var equals = true
        for (item in trackingItems.filterNotNull()) {
            item.let {
                if (item.isUpdating) {
                    item.isUpdating = false
                    equals = false
                }
            }
        }
        if (!equals) {
            notifyListeners()
        }
    }

    @Synchronized
    fun resetUpdateStates(ids: Set<String>) {
        var equals = true
        for (trackingId in ids) {
            val item = findTrackingItemById(trackingId)
            item?.let {
                if (item.isUpdating) {
                    item.isUpdating = false
                    equals = false
                }
            }
        }
        if (!equals) {
            notifyListeners()
        }
    }

    /**
     * Every save writes the whole list under the main key and, when signed in, the per-user copy
     * as well.
     */
    protected open fun saveTrackingItems() {
        saveTrackingItemsToPreferences(TRACKING_ITEMS_KEY, trackingItems)
        saveUserTrackingItems()
    }

    /**
     * Only sets flags to true; items missing from the list keep their current flag. The list is
     * saved even when the argument is null.
     */
    fun setPushSubscription(trackingIds: List<String>?) {
        for (item in trackingItems) {
            if (trackingIds?.contains(item.trackingId) == true) item.hasPushSubscription = true
        }
        saveTrackingItems()
    }

    /**
     * Besides sorting now, the filter is stored so that every later merge sorts the same way.
     */
    fun setSortFilter(filter: ShipmentFilter) {
        listSortFilter = filter
        sortListByFilter(filter)
        saveTrackingItems()
        notifyListeners()
    }

    /**
     * loadBookingInfo always leaves a map, so the force-unwrap after it cannot fail. Saving the
     * details also stamps lastUpdate with the current time.
     */
    fun storeToBookingInfo(trackingId: String, details: BookableDetails?): BookableInfo {
        if (bookingInfoOfShipments == null) {
            loadBookingInfo()
        }
        val bookingItem = bookingInfoOfShipments!![trackingId] ?: BookableInfo()
        bookingItem.details = details
        bookingItem.lastUpdate = Date()
        bookingInfoOfShipments?.put(trackingId, bookingItem)
        saveBookingInfo()
        return bookingItem
    }

    /**
     * A new status can make the stored details stale. If the status says a delivery date is
     * bookable but the details lack the day service, the details are cleared, so callers must
     * fetch them again.
     */
    fun storeToBookingInfo(trackingId: String, status: BookableStatus?): BookableInfo {
        if (bookingInfoOfShipments == null) {
            loadBookingInfo()
        }
        val bookingItem = bookingInfoOfShipments!![trackingId] ?: BookableInfo()
        bookingItem.status = status
        bookingItem.lastUpdate = Date()
        // details that no longer match the booking state are dropped
        if (!hasEqualsBookingState(bookingItem.status, bookingItem.details)) {
            bookingItem.details = null
        }
        bookingInfoOfShipments?.put(trackingId, bookingItem)
        saveBookingInfo()
        return bookingItem
    }

    /**
     * This overload does not change lastUpdate. A literal null argument would be ambiguous between
     * the three overloads, so callers pass a typed value, as getBookingInfoOfShipment does with a
     * String?.
     */
    fun storeToBookingInfo(trackingId: String, zip: String?): BookableInfo {
        if (bookingInfoOfShipments == null) {
            loadBookingInfo()
        }
        val bookingItem = bookingInfoOfShipments?.get(trackingId) ?: BookableInfo()
        bookingItem.zip = zip
        bookingInfoOfShipments?.put(trackingId, bookingItem)
        saveBookingInfo()
        return bookingItem
    }
    // endregion

    // region broadcast service listener
    /**
     * Small Set of intent informations
     */
    interface ServiceListener {
        /**
         * This function will be called the service status changed.
         *
         * @param service the service itself to handle the service status right
         */
        fun onServiceUpdate(service: TrackingItemsStorageService) {}

        /**
         * Information receiving about new items, that are what now added from the user himself or a service.
         *
         * @param shipments - the new shipments as changed
         */
        fun onShipmentsAdded(shipments: List<TrackingItem>) {}

        /**
         * Only for removed shipments!
         *
         * @param shipments
         */
        fun onShipmentsRemoved(shipments: List<TrackingItem>) {}
    }
    // endregion

    // region RemoteMessage functionality
    fun updateFromPushNotification(data: Bundle?) {
        // Does nothing unless the bundle has a shipment id that is already stored; no new items
        // are created from push data.
        if (data != null) {
            val shipmentId = data.getString(PushTrackingExtraKeys.SHIPMENT_ID.key)
            if (shipmentId != null) {
                val timestamp = data.getDate(PushTrackingExtraKeys.TIMESTAMP.key, "yyyy-MM-dd'T'HH:mm:ss.SSS")
                val existingItem = findTrackingItemById(shipmentId)
                if (existingItem != null) {
                    existingItem.lastModified = timestamp

                    // A forecast replaces the old one only when the bundle contains a forecast
                    // date.
                    extractExpectedDelivery(data)?.let {
                        existingItem.expectedDeliveryItem = it
                    }

                    extractShipmentStatus(data, timestamp)?.let {
                        // init if needed
                        if (existingItem.shipment == null) {
                            existingItem.shipment = Shipment()
                        }
                        // get the status from the API
                        if (existingItem.shipment?.hasOlderHistoryThan(listOf(it)) == true) {
                            existingItem.newState = it.calculateState() ?: existingItem.oldState
                            if (it.message != null) {
                                val existingHistory = existingItem.shipment?.statusHistory
                                existingItem.shipment?.statusHistory = if (existingHistory != null)
                                    existingHistory.toMutableList().apply { add(0, it) }
                                else
                                    listOf(it)
                            }
                        }
                    }
                    // Passing the stored item itself runs it through the same merge, re-sort, save
                    // and notification path; findTrackingItemById returns this same instance, so
                    // the merge copies its fields onto itself.
                    addOrUpdateTrackingItems(listOf(existingItem))
                }
            }
        }
    }
    // endregion
}
