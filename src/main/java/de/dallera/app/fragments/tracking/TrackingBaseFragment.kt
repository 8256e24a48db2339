/*
 * Base fragment for tracking screens that takes the tracking and storage services from the
 * application and listens to the storage service only while resumed. It offers a postal-code
 * dialog, which uses a zip already stored in the shipment's booking info if there is one and
 * otherwise asks for up to 5 characters. Either way the zip goes to onPostalCodeEntered, a no-op
 * hook that subclasses override. It also offers a rename dialog, which sends a renamed copy of the
 * item through the tracking service and shows API errors in a dialog. The services are lateinit,
 * so onResume and the dialogs need onActivityCreated to have run first.
 */
package de.dallera.app.fragments.tracking

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog

import de.dallera.app.R
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.models.TrackingItem
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.services.TrackingItemsStorageService
import de.dallera.app.services.TrackingService
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog
import de.dallera.app.widgets.ClearableEditText

open class TrackingBaseFragment : TitleFragment(), TrackingItemsStorageService.ServiceListener {

    /**
     * Assigned in onActivityCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var trackingItemsStorageService: TrackingItemsStorageService
    lateinit var trackingService: TrackingService

    /**
     * Assigning the returned array replaces any filters the field already had with this single
     * length limit.
     */
    private fun getMaxRenameLengthFilter(maxLength: Int): Array<InputFilter> {
        val filters = ArrayList<InputFilter>()

        filters.add(InputFilter.LengthFilter(maxLength))

        return filters.toTypedArray()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        trackingService = application!!.trackingService
        trackingItemsStorageService = application!!.trackingItemsStorageService
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume, so storage updates reach this fragment only
        // between resume and pause.
        trackingItemsStorageService.removeServiceListener(this)
    }

    override fun onResume() {
        super.onResume()
        trackingItemsStorageService.addServiceListener(this)
    }

    override fun onServiceUpdate(service: TrackingItemsStorageService) {
        // no default impl
    }

    /**
     * May receive either the stored zip or the raw dialog text, which can be empty or shorter than
     * 5 characters.
     */
    open fun onPostalCodeEntered(shipment: TrackingItem, zip: String) {
        // do nothing
    }

    override fun onShipmentsAdded(shipments: List<TrackingItem>) {
        super.onShipmentsAdded(shipments)

    }

    override fun onShipmentsRemoved(shipments: List<TrackingItem>) {
        super.onShipmentsRemoved(shipments)

    }

    open fun showPostalCodeDialog(trackingItem: TrackingItem) {
        val trackingId = trackingItem.trackingId
        // Throws if the item has no tracking id.
        val bookingInfo = trackingItemsStorageService.getBookingInfoOfShipment(trackingId!!)
        val zip = bookingInfo.zip
        // With a stored zip the hook runs at once and no dialog is shown.
        if (zip != null) {
            onPostalCodeEntered(trackingItem, zip)
            return
        }

        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_shipment_access_prefered_service, view as ViewGroup?, false)
        val edit = dialogView.findViewById<ClearableEditText>(R.id.edit)
        edit.filters = getMaxRenameLengthFilter(5)
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.edl_title_postalcode_access)
        builder.setMessage(R.string.edl_message_postalcode_access)
        builder.setView(dialogView)
        // The typed text is passed on as it is, with no check on its content or length.
        builder.setPositiveButton(R.string.button_ok) { dialogInterface, i -> onPostalCodeEntered(trackingItem, edit.text.toString()) }
        builder.setNegativeButton(R.string.button_cancel, null)
        builder.show()
    }

    open fun showRenameDialog(trackingItem: TrackingItem) {
        // Set up the input
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_edit_tracking_name, view as ViewGroup?, false)
        val edit = dialogView.findViewById<ClearableEditText>(R.id.editDialogTrackingName)
        // edit is only null-checked here; the OK handler below dereferences it with !!.
        if (edit != null) {
            edit!!.filters = getMaxRenameLengthFilter(50)
        }

        if (edit != null) {
            edit!!.setText(trackingItem.name)
        }

        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle("Neuer Name")
        builder.setView(dialogView)
        builder.setPositiveButton(R.string.button_ok) { dialogInterface, i ->
            val text = edit!!.text.toString()
            // Empty input is ignored, and the dialog closes without an update.
            if (text.length > 0) {
                // The new name is set on the copy, which is sent to the service; this code does
                // not assign the passed item's name.
                val copy = trackingItem.copy()
                copy.name = text
                trackingService.updateDescription(activity, copy, object : ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {
                    // A successful result is ignored; only errors are shown, through
                    // InfoDialog.handleApiError.
                    override fun onResult(result: Boolean?) {}

                    override fun onError(error: RestError<HermesValidationError>) {
                        InfoDialog.handleApiError(activity, error)
                    }
                })
            }
        }
        builder.setNegativeButton(R.string.button_cancel, null)
        builder.show()
    }

    /**
     * If the id is not found in storage, no dialog is shown.
     */
    open fun showRenameDialog(trackingId: String) {
        val trackingItem = trackingItemsStorageService.findTrackingItemById(trackingId)
        if (trackingItem != null) {
            showRenameDialog(trackingItem)
        }
    }

}
