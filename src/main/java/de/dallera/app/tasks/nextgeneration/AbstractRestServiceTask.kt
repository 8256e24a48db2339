package de.dallera.app.tasks.nextgeneration

import android.content.Context
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.util.Log

import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import de.dallera.app.models.gson.GsonRequestBody
import de.dallera.app.util.ApiMonitor

import java.io.IOException
import java.net.UnknownHostException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.apache.http.conn.ConnectTimeoutException

/**
 * Base class for Tasks implementing backend requests. Common I/O functionality (mostly error
 * handling) is hidden in this class.
 */
abstract class AbstractRestServiceTask<Result, Error>(private val context: Context, private val okHttpClient: OkHttpClient) : AsyncTask<Void, Void, Result>() {

    /**
     * Set only by onPreExecute when offline, so isCancelledByUser can tell this case apart from a
     * user cancel.
     */
    private var isForcedCancel:Boolean = false
    /**
     * onPostExecute can be called manually from onPreExecute and from the dialog cancel listener.
     * This flag keeps onResult to at most one call.
     */
    private var onResultCalled = false

    var request: Request? = null
        @JvmName("assignRequest") set

    /** The setter under its plain name, for callers that use the method form. */
    fun setRequest(request: Request?) {
        this.request = request
    }

    /**
     * Throws if execute runs before request is set.
     */
    private val requestNullSafe: Request
        get() = request?:throw IllegalStateException("no request set")

    var error: RestError<Error>?=null
        protected set

    /**
     * Called with the result once the task has finished.
     *
     * @param result The result of the backend request
     */
    protected abstract fun onResult(result: Result?)

    protected abstract fun processResult(statusCode: Int, response: Response): Result?

    private fun handleIOException(e: IOException, request: Request) {
        Log.w(javaClass.name, e)
        // Host lookup failures, connect timeouts and "failed to connect" messages count as SERVER
        // errors (601). Every other IOException is reported as TIMEOUT (602), without its cause.
        if (e is UnknownHostException || e is ConnectTimeoutException || e.message?.contains("failed to connect") == true) {
            error = RestError(RestError.TransportErrorType.SERVER, e)
            ApiMonitor.logException(e, request.url.toString(), CONNECTION_ERROR)
        } else {
            error = RestError(RestError.TransportErrorType.TIMEOUT)
            ApiMonitor.logException(e, request.url.toString(), TIMEOUT_ERROR)
        }
    }

    /**
     * This also covers exceptions thrown by processResult. They become TRANSMISSION errors (603).
     */
    private fun handleOtherException(e: Exception, request: Request) {
        Log.w(javaClass.name, e)
        ApiMonitor.logException(e, request.url.toString(), TRANSMISSION_ERROR)
        error = RestError(RestError.TransportErrorType.TRANSMISSION, e)
    }

    /**
     * Returns true if an error occurred.
     *
     * @return True if an error occurred, false otherwise.
     */
    fun hasError(): Boolean {
        return this.error != null
    }

    /**
     * True when the task was cancelled, but not automatically due to lack of connection
     *
     */
    val isCancelledByUser: Boolean
        get() = isCancelled && !isForcedCancel

    private fun isOnline(): Boolean {
        val service = context.getSystemService(Context.CONNECTIVITY_SERVICE)
        val cm = service as? ConnectivityManager
        val netInfo = cm?.activeNetworkInfo
        return netInfo != null && netInfo.isConnected
    }

    private fun logNonSuccessfulRequest(response: Response) {
        val statusCodeAsString = response.code.toString()
        ApiMonitor.logException(Throwable(response.message), response.request.url.toString(), statusCodeAsString)
    }

    /**
     * Executes the actual request. Please note that the request must be set before calling this
     * method
     */
    override fun doInBackground(vararg noParams: Void?): Result? {
        // Resolved outside the try, so a missing request propagates as an exception rather than
        // being stored in error.
        val request = requestNullSafe

        try {
            // create input string for logging
            val requestBody = request.body
            val requestBodyJson = (requestBody as? GsonRequestBody)?.toJson() ?: requestBody?.toString()
            // Log
            ApiMonitor.logBeginOfCall("Server Request", request.url.toString(), requestBodyJson, request.headers.toString())

            // Server request
            val okHttpCall = this.okHttpClient.newCall(request)
            val response = FirebasePerfOkHttpClient.execute(okHttpCall)

            // End of call
            ApiMonitor.logEndOfCall("Server Request", request.url.toString())

            //Look for a canceled call
            if (this.isCancelled) {
                ApiMonitor.logCanceledCall("Server Request", request.url.toString())
                response.close()
                return null
            }

            // Unsuccessful responses are only logged here; processResult still receives them and
            // decides the outcome.
            if (!response.isSuccessful) {
                logNonSuccessfulRequest(response)
            }

            return processResult(response.code, response)
        } catch (e: IOException) {
            handleIOException(e, request)
        } catch (e: Exception) {
            handleOtherException(e, request)
        }

        return null
    }

    override fun onPostExecute(result: Result?) {
        if (!this.onResultCalled) {
            onResultCalled = true
            // onResult is suppressed for user cancels. It still runs for the offline cancel, so
            // callers see the NO_NETWORK error.
            if (!isCancelled || this.isForcedCancel) {
                this.onResult(result)
            }
        }
    }

    /**
     * AsyncTask calls onCancelled, not onPostExecute, for a cancelled task. So the offline path
     * calls onPostExecute directly to report the error.
     */
    override fun onPreExecute() {
        if (!isOnline()) {
            error = RestError(RestError.TransportErrorType.NO_NETWORK)
            isForcedCancel = true
            cancel(true)
            onPostExecute(null)
        }
    }

    companion object {
        /**
         * Kept above the HTTP status range (100 to 599), so these codes cannot be confused with
         * the status codes logged by logNonSuccessfulRequest.
         */
        const val CONNECTION_ERROR = "601"
        const val TIMEOUT_ERROR = "602"
        const val TRANSMISSION_ERROR = "603"
    }
}
