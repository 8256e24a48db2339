package de.dallera.app.util

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

class ApiMonitor {

    companion object {

        /**
         * Saves the given endpoint so it is forwarded to crashlytics with the next exception
         * Sensitive data is removed with [obfuscateUrl]
         */
        private fun setEndpoint(endpoint: String) {
            FirebaseCrashlytics.getInstance().setCustomKey("endpoint", obfuscateUrl(endpoint))
        }

        /**
         * Saves the given resultCode so it is forwarded to crashlytics with the next exception
         */
        private fun setResultCode(code: String) {
            FirebaseCrashlytics.getInstance().setCustomKey("code", code)
        }

        fun logApiError(tag: String, url: String) {
            val omittedUrl = obfuscateUrl(url)
            Log.d(tag, "err api: $omittedUrl")
            // Crashlytics keeps these log lines and attaches them to the next reported crash or
            // non-fatal, so they form a trail of the calls that led up to it.
            FirebaseCrashlytics.getInstance().log("fetching error api: $omittedUrl")
        }

        fun logApiProcessingError(tag: String, url: String) {
            val omittedUrl = obfuscateUrl(url)
            Log.d(tag, "err api processing: $omittedUrl")
            FirebaseCrashlytics.getInstance().log("fetching err api processing: $omittedUrl")
        }

        fun logBeginOfCall(tag: String, url: String, endpoint: String? = null, resultCode: String? = null) {
            val omittedUrl = obfuscateUrl(url)
            FirebaseCrashlytics.getInstance().log("fetching URL: $omittedUrl")
        }

        fun logCanceledCall(tag: String, url: String) {
            val omittedUrl = obfuscateUrl(url)
            Log.d(tag, "abort: $omittedUrl")
            FirebaseCrashlytics.getInstance().log("fetching canceled: $omittedUrl")
        }

        fun logEndOfCall(tag: String, url: String) {
            val omittedUrl = obfuscateUrl(url)
            Log.d(tag, "finished: $omittedUrl")
            FirebaseCrashlytics.getInstance().log("fetching done: $omittedUrl")
        }

        fun logException(exception: Throwable, endpoint: String? = null, resultCode: String? = null) {
            // A null argument leaves any key set by an earlier call in place, so the report can
            // still carry that older endpoint or code.
            if (endpoint != null) setEndpoint(endpoint)
            if (resultCode != null) setResultCode(resultCode)
            FirebaseCrashlytics.getInstance().recordException(exception)
        }

        fun logFailure(tag: String, detail: String?, code: Int = 0) {
        }

        fun logProcessingError(tag: String, url: String) {
            val omittedUrl = obfuscateUrl(url)
            Log.d(tag, "error processing: $omittedUrl")
            FirebaseCrashlytics.getInstance().log("fetching error processing: $omittedUrl")
        }

        fun logResult(tag: String, detail: String?, code: Int = 0) {
        }

        /**
         * Obfuscates a URL as seen at [logBeginOfCall], [logApiError], [logApiProcessingError], [logCanceledCall],
         * [logEndOfCall], [logProcessingError].
         */
        fun obfuscateUrl(url: String): String {
            var ret = url
            // Remove user number
            if (url.contains("/users")) {
                // Every run of five or more digits anywhere in the URL is replaced, not only the
                // one after /users: "/users/1234567/orders" becomes
                // "/users/acc_number_omitted/orders", while a four-digit run is kept.
                ret = url.replace("\\d{5,}".toRegex(), "acc_number_omitted")
            }

            // Remove subscription token
            // Token is everything after /subscription/
            if (ret.contains("/subscription/") && "([0-9])\\w+".toRegex().containsMatchIn(url)) {
                // 14 is the length of "/subscription/", so the kept prefix ends just after its
                // slash and everything after it, query included, is dropped:
                // "/v1/subscription/ab12?x=1" becomes "/v1/subscription/token_omitted".
                val urlStartIndex = ret.indexOf("/subscription/") + 14
                val urlStart = ret.substring(startIndex = 0, endIndex = urlStartIndex)
                ret = "${urlStart}token_omitted"
            }

            // Remove shipment id
            if (ret.contains("/shipments/")) {
                // 11 is the length of "/shipments/"; only the first occurrence is masked.
                val urlStartIndex = ret.indexOf("/shipments/") + 11
                // Find next slash after index
                val urlEndIndex = ret
                        .subSequence(startIndex = urlStartIndex, endIndex = ret.length)
                        .indexOfFirst {
                            it == '/'
                        }.let {
                            // For "/shipments/AB12/label" the slash sits at offset 4 of the
                            // remainder, so the end index is start + 4 and the result is
                            // "/shipments/shipment_id_omitted/label"; with no later slash the id
                            // runs to the end, query included.
                            if (it == -1) ret.length // No further path after the shipment id
                            else it + urlStartIndex // Correct index
                        }

                val urlStart = ret.substring(startIndex = 0, endIndex = urlStartIndex)
                val urlEnd = ret.substring(startIndex = urlEndIndex, endIndex = ret.length)

                ret = "${urlStart}shipment_id_omitted${urlEnd}"
            }

            // Remove label id
            if (ret.contains("/label?id=")) {
                // 10 is the length of "/label?id="; the id and any parameters after it are
                // dropped.
                val urlStartIndex = ret.indexOf("/label?id=") + 10
                val urlStart = ret.substring(startIndex = 0, endIndex = urlStartIndex)

                ret = "${urlStart}label_id_omitted"
            }

            // A URL containing none of the markers comes back unchanged.
            return ret
        }
    }
}
