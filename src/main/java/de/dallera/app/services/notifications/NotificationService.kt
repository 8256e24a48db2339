/*
 * Keeps the device's push token and the server-side push subscriptions of stored shipments in step
 * with local state. At construction the service registers listeners on login and shipment storage
 * and starts a handler loop that re-runs the subscription scan. Added shipments trigger a scan,
 * removed ones an unsubscribe request, and a pending logout clears the local flags and revokes
 * everything. The token, the enabled flag and the preference list live in the "appData" shared
 * preferences, which are read afresh on each access. Network work is handed to task classes that
 * receive the service, the storage and optional callbacks.
 */
package de.dallera.app.services.notifications

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import de.dallera.app.models.TrackingItem
import de.dallera.app.models.gson.GsonUtil
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.account.LoginTokens
import de.dallera.app.models.notifications.PushSubscription
import de.dallera.app.models.notifications.PushUnsubscription
import de.dallera.app.models.notifications.SubscriptionResponse
import de.dallera.app.models.notifications.TokenExchange
import de.dallera.app.services.Login.LoginListenerAdapter
import de.dallera.app.services.Login.LoginService
import de.dallera.app.services.DI
import de.dallera.app.services.RemoteConfigService
import de.dallera.app.services.TrackingItemsStorageService
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.DateUtil
import de.dallera.app.util.secureLog
import okhttp3.OkHttpClient
import java.lang.ref.WeakReference

class NotificationService(
    private val okHttpClient: OkHttpClient,
    private val context: Context,
    private val loginService: LoginService,
    private val shipmentStorage: TrackingItemsStorageService
) {
    companion object {
        private const val PUSH_TOKEN_STORAGE = "dalleRa.notifications.push_token"
        private const val PUSH_PREFERENCE_STORAGE = "dalleRa.notifications.preferences"
        private const val PUSH_ENABLE_KEY = "dalleRa.notifications.enabled"
        /**
         * At most this many shipment ids go into one subscription request; any surplus is dropped
         * from the front of the pending list for that request.
         */
        private const val SUBSCRIPTION_UPPER_BOUND = 400

        /**
         * Action of the local broadcast intent; the same string is also the extra key that carries
         * the event name.
         */
        const val BROADCAST_EVENTS = "notification.service.events"
        const val BROADCAST_EVENT_SERVICE_ENABLED = "events.service_enabled"
        const val BROADCAST_EVENT_SERVICE_DISABLED = "events.service_disabled"
        /**
         * Extra key that carries the boolean outcome of the event.
         */
        const val BROADCAST_EVENT_SUCCESS = "notification.event.success"
    }

    // read from and written to the shared preferences
    var pushToken: String?
        get() {
            // Null until a token has been stored, which registerPushToken treats as the
            // first-token case.
            return getSharedPref()?.getString(PUSH_TOKEN_STORAGE, null)
        }
        set(value) {
            saveNewPushToken(value)
        }

    /**
     * Set once a token exchange starts; while it is non-null exchangePushToken returns early, so a
     * later exchange only starts after it is set back to null.
     */
    var exchangeTask: Task? = null

    val isEnabled : Boolean
        get() {
            val sharedPrefs = getSharedPref()
            // An unwritten key defaults to true, so the service counts as enabled until
            // disableService succeeds; a null preferences object yields false.
            return sharedPrefs?.getBoolean(PUSH_ENABLE_KEY, true) ?: false
        }

    private val shipmentListener = object : TrackingItemsStorageService.ServiceListener {
        override fun onShipmentsAdded(shipments: List<TrackingItem>) {
            Log.d("PUSH", "new event => items where added")
            // Added items are not subscribed one by one; the full scan picks up every stored item
            // that still lacks a subscription.
            subscribeForPushNotifications()
        }

        override fun onShipmentsRemoved(shipments: List<TrackingItem>) {
            Log.d("PUSH", "new event => items where removed")
            // Only the removed items that are flagged as subscribed end up in the request.
            unsubscribeShipmentNotifications(shipments)
        }
    }

    private val loginListener = object : LoginListenerAdapter() {
        override fun onLogin() {
            Log.d("PUSH", "new event => user has signed in")
        }

        override fun onUpdateProfile() {
            Log.d("PUSH", "new event => user has updated profile")
        }

        override fun onLogout(userRequested: Boolean) {
            Log.d("PUSH", "new event => user signed out")
        }

        // Local flags are cleared first, so a later scan would treat every shipment as
        // unsubscribed; the revoke runs without a callback, so its failure is not reported
        // anywhere.
        override fun onPreLogout(userRequested: Boolean, loginTokens: LoginTokens) {
            Log.d("PUSH", "new event => user will sign out")
            // todo: really? -> sign out and delete all subscription
            shipmentStorage.clearAllPushSubscription()

            revokeAllNotificationSubscriptions()
        }

        override fun onRestore() {
        }
    }

    /**
     * Both listeners hold this service and are registered for its whole life; nothing here removes
     * them.
     */
    init {
        loginService.addLoginListener(loginListener)
        shipmentStorage.addServiceListener(shipmentListener)
        startBackgroundUpdate()
    }

    //region private functions

    private fun exchangePushToken(token: String?) {
        // When disabled, the stored token stays the old one, because nothing else writes the new
        // one here.
        if (!isEnabled) {
            Log.d("PUSH", "service is disabled")
            return
        }
        // The old token comes from storage; a null old or new token is sent as an empty string.
        val tokenExchange = TokenExchange(pushToken ?: "", token ?: "")
        if (exchangeTask != null) {
            Log.d("PUSH", "an exchange token task is already running")
            // todo: oder Task(_:) ?
            return
        }
        val task = TokenExchangeTask(context, okHttpClient, tokenExchange, this, shipmentStorage)
        exchangeTask = Task.wrap(task.execute())
    }

    private fun getPushPreferences() : List<String> {
        val gson = Gson()
        // A missing key yields "[]", so a fresh install gets an empty preference list rather than
        // a parse failure.
        val jsonString = getSharedPref()?.getString(PUSH_PREFERENCE_STORAGE, "[]")
        return gson.fromJson<Array<String>>(jsonString, Array<String>::class.java).toList()
    }

    private fun getSharedPref() : SharedPreferences? {
        // The same preferences file also holds the per-type toggles that updatePushPreferences
        // reads by key.
        return context.getSharedPreferences("appData", Context.MODE_PRIVATE)
    }

    private fun revokeAllNotificationSubscriptions(callback: ActionCallback<(Boolean) -> Unit, (RestError<HermesValidationError>) -> Unit>? = null) {
        RevokeSubscriptionTask(context, okHttpClient, this, callback).execute()
    }

    private fun saveNewPushToken(token: String?) {
        val sharedPrefs = getSharedPref()?.edit()
        sharedPrefs?.putString(PUSH_TOKEN_STORAGE, token)
        sharedPrefs?.apply()
        Log.d("PUSH", "new token is stored on device")
        secureLog("PUSH", "Token $token")
    }

    /**
     * Only receivers registered with LocalBroadcastManager in this process see the event.
     */
    private fun sendBroadcast(eventName: String, success: Boolean) {
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        val intent = Intent(BROADCAST_EVENTS)
        intent.putExtra(BROADCAST_EVENTS, eventName)
        intent.putExtra(BROADCAST_EVENT_SUCCESS, success)
        broadcastManager.sendBroadcast(intent)
    }

    private fun setPushPreferences(preferences: List<String>) {
        val sharedPrefs = getSharedPref()?.edit()
        val newPreference = GsonUtil.createGson().toJson(preferences)
        sharedPrefs?.putString(PUSH_PREFERENCE_STORAGE, newPreference)
        sharedPrefs?.apply()
    }

    private fun startBackgroundUpdate() {
        // A weak reference keeps the loop from holding the service alive; once it is collected,
        // the runnable returns without reposting and the loop ends.
        val weakThis = WeakReference(this)

        val updateIntervalInSeconds = 15.0
        val intervalInMs = DateUtil.secondsToMillis(updateIntervalInSeconds)

        // todo: cancel when the app is terminated?
        val timer = Handler()
        val runnable = object: Runnable {
            override fun run() {
                Log.d("PUSH", "start background check every ${intervalInMs / 1000} seconds")
                val service = weakThis.get() ?: return

                service.subscribeForPushNotifications()
                // Reposting after the scan makes each run schedule the next one.
                timer.postDelayed(this, intervalInMs)
            }
        }

        // The first scan runs one second after construction, then once per interval.
        timer.postDelayed(runnable, 1000)
    }

    /*
     * Method to subscribe the push token for one or many shipments
     *
     * Subscription is denied if:
     * - state is 5
     */
    private fun subscribeForPushNotifications(callback: ActionCallback<(SubscriptionResponse?) -> Unit, (RestError<HermesValidationError>) -> Unit>? = null) {
        if (!isEnabled) {
            Log.d("PUSH", "cancel subscription -> service is disabled")
            return
        }

        Log.d("PUSH", "check for missing subscription")

        val shipments = shipmentStorage.getTrackingItems()
        val shipmentsWithoutSubscription = arrayListOf<String>()
        for (shipment in shipments) {
            // An item qualifies only if it has no subscription flag, its newState is not 5 and its
            // trackingId is non-null.
            val id = shipment.takeIf { !shipment.hasPushSubscription && shipment.newState != 5 }?.trackingId
            if (id != null) {
                shipmentsWithoutSubscription.add(id)
            }
        }

        if (shipmentsWithoutSubscription.isEmpty()) {
            Log.d("PUSH", "all shipments are subscribed")
            // The callback receives null when there is nothing to subscribe.
            callback?.onResult?.invoke(null)
            return
        }

        var skippedElements = 0
        if (shipmentsWithoutSubscription.size > SUBSCRIPTION_UPPER_BOUND) {
            // Example: 430 pending ids give skippedElements = 30, so drop(30) removes the first 30
            // and sends the remaining 400.
            skippedElements = shipmentsWithoutSubscription.size - SUBSCRIPTION_UPPER_BOUND
        }
        Log.d("PUSH", "${shipmentsWithoutSubscription.size - skippedElements} shipments will be subscribed to server")

        if (skippedElements > 0) {
            Log.e("PUSH", "the oldest $skippedElements shipment(s) denied for this request - because of upper bound condition of $SUBSCRIPTION_UPPER_BOUND element per request")
            // todo: closer look
            val exception = Exception("Push Service - to many elements per request! ($skippedElements)")
            // Recorded as a non-fatal exception on every scan that stays over the bound.
            FirebaseCrashlytics.getInstance().recordException(exception)
        }

        // With no login, partnerId is sent as null.
        val user = loginService.getLogin()
        // the first parameter keeps its default value
        val subscription = PushSubscription(
            partnerId = user?.partnerId,
            pushToken = pushToken,
            notificationPreferences = getPushPreferences().toMutableList(),
            shipmentIds = shipmentsWithoutSubscription.drop(skippedElements)
        )

        val task = SubscriptionTask(shipmentStorage, context, okHttpClient, subscription, callback)
        task.execute()
    }

    //endregion

    //region public functions

    fun disableService() {
        // The enabled flag is only turned off after the server revoke succeeds, or returns 404; on
        // any other error the flag stays true and a failure broadcast is sent.
        revokeAllNotificationSubscriptions(ActionCallback(
            { _: Boolean ->
                val sharedPrefs = getSharedPref()?.edit()
                // Without preferences no broadcast is sent, but the local subscription flags are
                // still cleared below.
                if (sharedPrefs != null) {
                    sharedPrefs.putBoolean(PUSH_ENABLE_KEY, false)
                    sharedPrefs.apply()
                    Log.d("PUSH", "service disabled")

                    sendBroadcast(BROADCAST_EVENT_SERVICE_DISABLED, true)
                }

                // delete subscriptions locally
                shipmentStorage.clearAllPushSubscription()
            },
            { _: RestError<HermesValidationError> ->
                sendBroadcast(BROADCAST_EVENT_SERVICE_DISABLED, false)
            }
        ))
    }

    fun enableService() {
        val sharedPrefs = getSharedPref()?.edit()
        if (sharedPrefs != null) {
            // The flag is written before the scan below, so its isEnabled check passes.
            sharedPrefs.putBoolean(PUSH_ENABLE_KEY, true)
            sharedPrefs.apply()
            Log.d("PUSH", "service enabled")

            sendBroadcast(BROADCAST_EVENT_SERVICE_ENABLED, true)
        }

        // after enable we want to start subscribing the push token
        subscribeForPushNotifications()
    }

    /**
     * Three cases: no stored token saves the new one and scans; a different token starts an
     * exchange without overwriting the stored one here; an equal token does nothing.
     */
    fun registerPushToken(newToken: String?) {
        Log.d("PUSH", "check new Token")
        if (pushToken == null) {
            Log.d("PUSH", "this is the first token ever received")
            saveNewPushToken(newToken)
            subscribeForPushNotifications()
        } else if ((pushToken != newToken) && (pushToken != null)) {
            Log.d("PUSH", "token has changed")
            exchangePushToken(newToken)
        } else {
            Log.d("PUSH", "token hasn't changed")
        }
    }

    /**
     * Example: three items, two flagged as subscribed, one of those with a null trackingId,
     * produce a request with one id; the request is sent even if the id list is empty.
     */
    fun unsubscribeShipmentNotifications(shipments: List<TrackingItem>) {
        Log.d("PUSH", "will remove subscription for ${shipments.size} shipments")

        if (!isEnabled) {
            Log.d("PUSH", "service is disabled")
            return
        }

        val token = pushToken
        val subscribedShipments = ArrayList<TrackingItem>()
        for (shipment in shipments) {
            if (shipment.hasPushSubscription) {
                subscribedShipments.add(shipment)
            }
        }

        val ids = arrayListOf<String>()
        for (shipment in subscribedShipments) {
            val id = shipment.trackingId
            if (id != null) {
                ids.add(id)
            }
        }

        val unsubscription = PushUnsubscription(token, ids)
        UnsubscribeShipmentsTask(context, okHttpClient, unsubscription, shipmentStorage).execute()
    }

    fun updatePushPreferences() {
        // The keys of the types switched on in the settings; all shipments are subscribed again with them.
        val types = DI.get(RemoteConfigService::class.java).getNotificationTypes()
        // Each notification type's key is also a boolean key in the preferences; only types whose
        // key is true are kept.
        setPushPreferences(types.filter { getSharedPref()?.getBoolean(it.key, false) == true }.map { it.key })
        shipmentStorage.clearAllPushSubscription()
        subscribeForPushNotifications()
    }

    //endregion

}
