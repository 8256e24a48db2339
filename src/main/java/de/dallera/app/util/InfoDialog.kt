/*
 * Shows modal alert dialogs for REST errors and for plain messages. handleApiError picks a title,
 * by default the failed title or the hint title in handleApiErrorAsHint, then either shows the
 * first API error's message in an OK dialog or hands the error to HermesRestErrorAlerter,
 * depending on isOtherError. A null activity is logged instead of shown, while the show helpers
 * simply do nothing on a null context. Every dialog is non-cancelable, so a back press or an
 * outside tap does not close it.
 */
package de.dallera.app.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import de.dallera.app.R
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.tasks.nextgeneration.HermesRestErrorAlerter
import de.dallera.app.tasks.nextgeneration.RestError

object InfoDialog {

    private fun logNullActivityContextError() {
        val tag = InfoDialog::class.java.simpleName
        Log.e(tag, "There is no context to build a dialog with!")
    }

    fun handleApiError(activity: Activity?, e: RestError<out HermesValidationError?>?) {
        activity?.let {
            handleApiError(activity, e, it.getString(R.string.title_failed))
        } ?: run {
            logNullActivityContextError()
        }
    }

    fun handleApiError(activity: Activity?, e: RestError<out HermesValidationError?>?, title: String?) {
        activity?.let {
            val displayer = HermesRestErrorAlerter(it)
            // A null error shows nothing and logs nothing.
            e?.let { restError ->
                if (restError.isOtherError) {
                    // Only the first API error counts; when hasApiErrors is false or the list is
                    // null or empty, the generic unknown-error text is shown.
                    val apiError = if (restError.hasApiErrors()) restError.apiErrors?.firstOrNull() else null
                    val message: String = apiError?.message ?: it.getString(R.string.message_error_unknown)
                    showAlertDialog(it, title, message)
                } else {
                    // The title argument is not handed on, so it has no effect in this branch.
                    displayer.displayPotentialAlert(restError)
                }
            }
        } ?: run {
            logNullActivityContextError()
        }
    }

    fun handleApiErrorAsHint(activity: Activity?, e: RestError<out HermesValidationError?>?) {
        activity?.let {
            handleApiError(activity, e, it.getString(R.string.title_hint))
        } ?: run {
            logNullActivityContextError()
        }
    }

    fun showActionDialog(
        context: Context?,
        title: String?,
        message: String?,
        cancelListener: DialogInterface.OnClickListener?,
        actionName: String?,
        actionListener: DialogInterface.OnClickListener?
    ) {
        context?.let {
            // The negative button is labelled OK and runs cancelListener, while the positive
            // button carries the caller's actionName.
            AlertDialog.Builder(it)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.button_ok, cancelListener)
                .setPositiveButton(actionName, actionListener)
                .show()
        }
    }

    fun showAlertDialog(
        context: Context?,
        title: String?,
        message: Int,
        listener: DialogInterface.OnClickListener? = null
    ) {
        // Here message is a string resource id, resolved by the builder.
        context?.let {
            AlertDialog.Builder(it)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, listener)
                .show()
        }
    }

    @JvmOverloads
    fun showAlertDialog(
        context: Context?,
        title: String?,
        message: String?,
        listener: DialogInterface.OnClickListener? = null
    ) {
        context?.let {
            AlertDialog.Builder(it)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, listener)
                .show()
        }
    }
}
