/*
 * Sends a DELETE for the current push token's subscription to the v2 notifications endpoint and
 * reports the outcome to an optional callback. The service and the callback are held weakly, and a
 * 404 response counts as a successful revoke.
 */
package de.dallera.app.services.notifications

import android.content.Context
import android.util.Log
import de.dallera.app.Config
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.tasks.nextgeneration.HermesRestServiceTask
import de.dallera.app.tasks.nextgeneration.RestError
import okhttp3.OkHttpClient
import java.lang.ref.WeakReference

// Revoke is the invalidation of the necessary all tracking subscriptions
internal class RevokeSubscriptionTask(context: Context, okHttpClient: OkHttpClient, notificationService: NotificationService, callback: ActionCallback<(Boolean) -> Unit, (RestError<HermesValidationError>) -> Unit>?):
    HermesRestServiceTask<Boolean>(null, context, okHttpClient, Boolean::class.java) {

    val notificationService: WeakReference<NotificationService>
    /**
     * If nothing else holds the callback, the result is dropped without notice.
     */
    val actionCallback: WeakReference<ActionCallback<(Boolean) -> Unit, (RestError<HermesValidationError>) -> Unit>?>

    init {
        this.notificationService = WeakReference(notificationService)
        this.actionCallback = WeakReference(callback)
    }

    override fun onError(error: RestError<HermesValidationError>) {
        Log.e("PUSH", "error while revoking subscription")

        // a 404 is handled as a successful revocation
        if (error.httpStatus == 404) {
            Log.e("PUSH", "but it was a 404")
            // A 404 is routed through onSuccess, so the callback receives true.
            onSuccess(true)
        } else {
            actionCallback.get()?.onError?.invoke(error)
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        setSuccessResultCodes(200, 204)
        // Responses with these codes are passed to onError rather than onSuccess.
        setErrorResultCodes(401, 403, 404, 500)

        val builder = okhttp3.Request.Builder().delete()
            .url(Config.apiBaseUrlV2 + "notifications/subscription/${notificationService.get()?.pushToken}")
            .build()

        Log.d("PUSH", "start revoke notification request")

        setRequest(builder)
    }

    override fun onSuccess(b: Boolean?) {
        Log.d("PUSH", "subscription was successfully revoked")
        // The callback gets true whatever the parsed body b holds.
        actionCallback.get()?.onResult?.invoke(true)
    }

}
