/*
 * Wraps a network call supplied by a subclass, or by a lambda through create, so that server
 * errors can be told apart from a whole-site outage. executeCall hands doExecuteCall a wrapper
 * callback and keeps the returned Task. A failed call with status 500 or higher starts a GET
 * against the remote-config check URL, added to that same Task. If the check judges the site down,
 * a local SERVER_ERROR broadcast replaces the caller's error callback. Otherwise the caller gets
 * the original error.
 */
package de.dallera.app.services

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import de.dallera.app.HermesActivity
import de.dallera.app.error.ServerErrorActivity
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.HermesRestServiceTask
import de.dallera.app.tasks.nextgeneration.RestError
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Wraps a call and, on a server error, checks whether the backend site is available at all.
 */
abstract class ServerFailureRequest<Result>(val context: Context, val okHttpClient: OkHttpClient) {

    /**
     * The Task from the last doExecuteCall, so an availability check runs under the same Task as
     * the call it checks; a fresh Task is made if none is held yet.
     */
    private var task: Task? = null

    /**
     * Execute the actual call.
     *
     * Can be done via create(...)
     * @param callback The callback to be executed with the result.
     */
    protected abstract fun doExecuteCall(callback: ResultOrErrorCallback<Result, RestError<HermesValidationError>>): Task

    /**
     * Executes the call; on a server error it checks whether the site is available.
     *
     * @param callback The callback to be executed with the result.
     */
    fun executeCall(callback: ResultOrErrorCallback<Result, RestError<HermesValidationError>>): Task {

        // the error wrapper
        val errorWrapper: ResultOrErrorCallback<Result, RestError<HermesValidationError>> =
            object : ResultOrErrorCallback<Result, RestError<HermesValidationError>> {
                override fun onResult(result: Result) {
                    callback.onResult(result)
                }

                // Errors under 500, or any error while the remote config says to ignore the error
                // state, reach the caller unchanged without a check request.
                override fun onError(error: RestError<HermesValidationError>) {
                    if (isServiceFailure(error)) {
                        // With the default overall handler, a site-wide outage only sends the
                        // broadcast and the caller's onError is never invoked for this error.
                        executeServerAvailabilityCheck(
                            onSingleFailure = {
                                callback.onError(error)
                            },
                            onOverallFailure = {
                                sendErrorBroadcast()
                            }
                        )
                    } else {
                        callback.onError(error)
                    }
                }
            }

        // we run the task and return it
        return doExecuteCall(errorWrapper).also {task = it}

    }

    fun executeServerAvailabilityCheck(
        onSingleFailure: () -> Unit,
        onOverallFailure: () -> Unit = {sendErrorBroadcast()},
    ) {
            // A standalone check made before any executeCall has no Task yet, so one is created
            // here to carry the check.
            task = task ?: Task()

            // run the avaliability check
            task?.add(isServerFailure(object : Callback<Boolean> {
                override fun accept(boolean: Boolean) {
                    if (boolean == true) {
                        Log.d("ServerError", "all services are probably down")
                        onOverallFailure()
                    }
                    else {
                        Log.d("ServerError", "only this service is faulty")
                        onSingleFailure()
                    }

                }
            }))
    }


    internal fun sendErrorBroadcast() {
        Log.d("ServerError", "send broadcast")
        Intent(HermesActivity.BroadcastEvents.TAG.key).apply {
            putExtra(
                HermesActivity.BroadcastEvents.EVENT_TAG.key,
                HermesActivity.BroadcastEvents.SERVER_ERROR.key
            )
            ServerErrorActivity.rememberErrorState(context)
            LocalBroadcastManager.getInstance(context).sendBroadcast(this)
        }
    }

    companion object {

        val TAG: String = ServerFailureRequest::class.java.simpleName

        fun <Result> create(
            context: Context,
            okHttpClient: OkHttpClient,
            onExecute: (ResultOrErrorCallback<Result, RestError<HermesValidationError>>) -> Task
        ): ServerFailureRequest<Result> = object : ServerFailureRequest<Result>(context, okHttpClient) {
            // Adapts the lambda into a subclass so callers need not declare one, and the lambda
            // must return the Task it started.
            override fun doExecuteCall(callback: ResultOrErrorCallback<Result, RestError<HermesValidationError>>) = onExecute(callback)
        }
    }

    /**
     * Reports true when the site is judged down, and false when only the original service seems
     * faulty.
     */
    private fun isServerFailure(callback: Callback<Boolean>): Task {
        val task = object: HermesRestServiceTask<Void>(
            null,
            context,
            okHttpClient,
            Void::class.java
        ) {
            override fun onError(error: RestError<HermesValidationError>) {
                // A failed check request is routed into onSuccess, so the verdict comes only from
                // the stored response; with no response at all it reports false.
                onSuccess(null)
            }

            override fun onSuccess(t: Void?) {
                val response = this.response
                if (response == null || response.isSuccessful) {
                    // a failed prior response means the check was redirected away from the site
                    val priorResponse = response?.priorResponse
                    // OkHttp's isSuccessful means 200 to 299, so a 301 that was followed to a 200
                    // page still has an unsuccessful prior response and reports true.
                    if (priorResponse != null && !priorResponse.isSuccessful) {
                        Log.d("ServerError", "check failed");
                        callback.accept(true)
                    } else {
                        Log.d("ServerError", "site is available");
                        callback.accept(false)
                    }
                } else {
                    Log.d("ServerError", "check failed");
                    callback.accept(true)
                }
            }
        }.apply {
            request = Request.Builder().apply {
                get()
                url(RemoteConfigService.serverCheckUrl())
                Log.d("ServerError", "check url: ${RemoteConfigService.serverCheckUrl()}");
            }.build()
        }.execute()
        return Task.wrap(task)
    }

    protected fun isServiceFailure(error: RestError<HermesValidationError>): Boolean {
        // This remote flag turns off all error-state handling, so every error goes straight to the
        // caller.
        if (RemoteConfigService.shouldIgnoreErrorState()) return false

        Log.d("ServerError", error.httpStatus.toString());
        // 503 gives true and starts the check, while 404 gives false.
        return (error.httpStatus >= 500)
    }

}
