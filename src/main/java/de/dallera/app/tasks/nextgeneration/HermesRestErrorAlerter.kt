package de.dallera.app.tasks.nextgeneration

import android.app.Activity

import de.dallera.app.R
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.util.InfoDialog

/**
 * Shows the dialogs for failed backend calls: one text per transport error kind, the first API
 * error message for other errors, and the warning sent with the deprecation header.
 * Nothing is shown while the activity is finishing.
 */
class HermesRestErrorAlerter(private val activity: Activity) {

    fun displayPotentialAlert(error: RestError<out HermesValidationError?>) {
        if (activity.isFinishing) return
        val message = when (error.errorType) {
            RestError.TransportErrorType.NO_NETWORK -> activity.getString(R.string.message_error_no_network)
            RestError.TransportErrorType.TIMEOUT -> activity.getString(R.string.message_error_timeout)
            RestError.TransportErrorType.SERVER -> activity.getString(R.string.message_error_server)
            RestError.TransportErrorType.TRANSMISSION -> activity.getString(R.string.message_error_transmission)
            RestError.TransportErrorType.RESPONSE_PROCESSING -> activity.getString(R.string.message_error_response_processing)
            else -> error.apiErrors?.firstOrNull()?.message ?: activity.getString(R.string.message_error_unknown)
        }
        InfoDialog.showAlertDialog(activity, activity.getString(R.string.title_failed), message)
    }

    fun displayHermesApiDeprecationWarningError() {
        if (activity.isFinishing) return
        InfoDialog.showAlertDialog(activity, activity.getString(R.string.title_api_deprecated), R.string.message_api_deprecated)
    }
}
