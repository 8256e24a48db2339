/*
 * Extends the Gson-based backend task with an indeterminate, cancelable progress dialog shown over
 * a weakly held activity. It also shows a warning after the request when the response carried the
 * X-Hermes-Deprecation header. onPreExecute opens the dialog only if the base class found a
 * network and the activity is still usable; onPostExecute and onCancelled both close it.
 * processResult runs on the background thread and only sets a flag, which onPostExecute later
 * reads on the main thread to decide about the warning.
 */
package de.dallera.app.tasks.nextgeneration

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.util.Log

import de.dallera.app.R
import de.dallera.app.models.gson.account.HermesValidationError

import java.lang.ref.WeakReference

import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Backend task that shows a progress dialog while running and displays a warning
 * if the REST API is deprecated.
 */
abstract class HermesRestServiceTask<Result>(activity: Activity?,
                                             context: Context,
                                             okHttpClient: OkHttpClient,
                                             responseClass: Class<Result>)
    : GsonRestServiceTask<Result, HermesValidationError>(context, okHttpClient, responseClass, HermesValidationError::class.java) {

    /**
     * Held weakly so a running task does not keep a finished activity in memory; get() may
     * therefore return null later.
     */
    private val activityRef: WeakReference<Activity?> = WeakReference(activity)
    private var progressDialog: ProgressDialog? = null
    private var hasHermesDeprecationHeader = false

    /**
     * Can be called repeatedly, because the dialog is set to null after the first dismissal. An
     * IllegalArgumentException from dismiss, such as when the window is already gone, is logged
     * and dropped.
     */
    private fun closeProgressDialog() {
        progressDialog?.let {
            try {
                it.dismiss()
            } catch (e: IllegalArgumentException) {
                Log.e(javaClass.name, "swallow exception", e)
            }
            progressDialog = null
        }
    }

    /**
     * Checks whether activity is still alive
     *
     * @return true if acivity is still alive
     */
    private fun isActivityAlive(activity:Activity?): Boolean = when {
        // isDestroyed exists only from API 17, so older devices check isFinishing alone.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 -> activity != null && !activity.isFinishing && !activity.isDestroyed
        else -> activity != null && !activity.isFinishing
    }

    override fun onCancelled() {
        super.onCancelled()
        closeProgressDialog()
    }

    /**
     * The base call delivers the result at most once. The warning then needs a live activity
     * reference, no user cancel and the header having been seen.
     */
    override fun onPostExecute(result: Result?) {
        super.onPostExecute(result)
        closeProgressDialog()

        val activity = activityRef.get()
        if (activity != null && !this.isCancelledByUser && hasHermesDeprecationHeader) {
            val restErrorAlerter = HermesRestErrorAlerter(activity)
            restErrorAlerter.displayHermesApiDeprecationWarningError()
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()

        val activity = activityRef.get()

        // When offline, the base onPreExecute sets an error and cancels the task, so no dialog is
        // shown in that case.
        if (!hasError() && isActivityAlive(activity)) {
            this.progressDialog = ProgressDialog.show(activity, null,
                    activity?.getString(R.string.label_loading)?:throw NullPointerException(),
                    true, true,
                    object: DialogInterface.OnCancelListener {
                        override fun onCancel(dialog:DialogInterface) {
                            Log.w(TAG, "Dialog canceled")
                            // After cancel, AsyncTask calls onCancelled instead of onPostExecute,
                            // so onPostExecute is called here by hand. Because isCancelledByUser
                            // is now true, the base skips onResult and no deprecation warning
                            // appears.
                            cancel(true)
                            onPostExecute(null)
                        }
                    })
        }
    }

    override fun processResult(statusCode: Int, response: Response): Result? {
        // Any value, even an empty one, sets the flag; only a missing header leaves it false.
        val hermesDeprecationHeaderValue = response.header(HERMES_DEPRECATION_HEADER)
        if (hermesDeprecationHeaderValue != null) {
            hasHermesDeprecationHeader = true
        }
        return super.processResult(statusCode, response)
    }

    companion object {
        private val TAG = HermesRestServiceTask::class.java.name
        private const val HERMES_DEPRECATION_HEADER = "X-Hermes-Deprecation"

        /**
         * Creates a task that forwards its result and errors to the given callbacks.
         */
        inline fun <reified Result> create(activity:Activity?,
                            context:Context,
                            okHttpClient:OkHttpClient,
                            crossinline onSuccess:(Result?)->Unit,
                            crossinline onError:(RestError<HermesValidationError>)->Unit):HermesRestServiceTask<Result> {
            // The reified type parameter supplies Result::class.java as the response class, so
            // callers only name the type.
            return object:HermesRestServiceTask<Result>(activity, context, okHttpClient, Result::class.java) {
                override fun onError(error: RestError<HermesValidationError>) {
                    onError(error)
                }

                override fun onSuccess(result: Result?) {
                    onSuccess(result)
                }
            }
        }
    }
}
