/*
 * Base for the EDL booking screens. Subclasses fill trackingItem and edlDetails, then use these
 * helpers to report a booking and refresh the booked item.
 */
package de.dallera.app.fragments.edl

import android.content.DialogInterface

import de.dallera.app.HermesBaseActivity
import de.dallera.app.R
import de.dallera.app.Screen
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.models.TrackingItem
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.edl.BookableDetails
import de.dallera.app.services.DI
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.services.TrackingItemsStorageService
import de.dallera.app.services.TrackingService
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog

open class EDLFragment : TitleFragment() {

    protected var trackingItem: TrackingItem? = null
    protected var edlDetails: BookableDetails? = null

    protected fun showBookingResultDialogAndDismiss(isSuccess: Boolean, desiredServiceName: String) {
        // The hosting activity must be a HermesBaseActivity, or this cast throws.
        val activity = activity as HermesBaseActivity

        val messageText: String

        if (isSuccess) {
            messageText = getString(R.string.edl_booking_success_message, desiredServiceName)
            // Only a successful booking stops the background tracking update.
            DI.get(TrackingService::class.java).cancelUpdateInBackground()
        } else {
            messageText = getString(R.string.edl_booking_failure_message, desiredServiceName)
        }

        InfoDialog.showAlertDialog(activity, "", messageText, DialogInterface.OnClickListener {
            // The dialog button always leads to the tracking screen, whether or not the booking
            // succeeded.
            _, _ -> activity.showFragment(Screen.Tracking, null)
        })
    }


    protected fun updateBookedTrackingItem(trackingID: String) {
        // Fetches only the given tracking id. Errors are ignored, and a null list leaves the
        // storage unchanged.
        DI.get(TrackingService::class.java).getTrackingItemsInBackground(null, trackingID, object : ResultOrErrorCallback<List<TrackingItem>, RestError<HermesValidationError>> {
            override fun onError(error: RestError<HermesValidationError>) {
            }

            override fun onResult(trackingItems: List<TrackingItem>?) {
                if (trackingItems != null) {
                    DI.get(TrackingItemsStorageService::class.java).addOrUpdateTrackingItems(trackingItems)
                }
            }
        })
    }
}
