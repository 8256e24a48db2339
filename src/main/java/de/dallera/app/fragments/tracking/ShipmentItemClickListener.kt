/*
 * Handles taps and long presses on shipment rows of TrackingListFragment, reading and driving that
 * fragment's services and dialogs. A tap reports the item to the fragment's callbacks and clears
 * its update badge. A long press builds an options dialog. Each of its buttons closes the dialog
 * before handing off to the fragment's rename or postal code dialog. The preferred service button
 * is hidden unless the shipment's booking info allows it.
 */
package de.dallera.app.fragments.tracking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import de.dallera.app.R
import de.dallera.app.adapters.tracking.interfaces.OnShipmentClickListener
import de.dallera.app.models.ShipmentDirection
import de.dallera.app.models.TrackingItem

internal class ShipmentItemClickListener(private val fragment: TrackingListFragment) : OnShipmentClickListener {
    override fun onClick(position: Int, trackingItem: TrackingItem) {
        // When callbacks is null the selection is not reported, but the update badge below is
        // still cleared.
        if (fragment.callbacks != null) {
            fragment.callbacks!!.onItemSelected(trackingItem)
        }

        fragment.trackingItemsStorageService.clearUpdateBadgeForItems(listOf(trackingItem))
    }

    override fun onLongPress(position: Int, trackingItem: TrackingItem): Boolean {
        // Without a context no dialog can be built, and returning false leaves the long press
        // unconsumed.
        if (fragment.context == null) {
            return false
        }

        // The fragment's root view only supplies layout parameters; passing false keeps the
        // inflated layout detached so the dialog can own it.
        val dialogLayout = LayoutInflater.from(fragment.context).inflate(R.layout.dialog_shipment_option, fragment.view as ViewGroup?, false)
        val builder = AlertDialog.Builder(fragment.context!!)
        builder.setView(dialogLayout)
        val dialog = builder.create()

        val oName = dialogLayout.findViewById<TextView>(R.id.shipmentName)
        oName.setText(trackingItem.name)
        val cancelDisplay = dialogLayout.findViewById<Button>(R.id.cancelBtnCell)
        cancelDisplay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.cancel()
            }

        })

        val renameBtn = dialogLayout.findViewById<Button>(R.id.renameBtn)
        renameBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The options dialog is closed before the rename dialog opens, so the two are
                // never shown together.
                dialog.cancel()
                fragment.trackClick("tracking/rename")
                fragment.showRenameDialog(trackingItem)
            }

        })
        val preferredServiceBtn = dialogLayout.findViewById<Button>(R.id.preferedServiceBtn)
        preferredServiceBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.cancel()
                fragment.showPostalCodeDialog(trackingItem)
            }

        })

        // The preferred service option is only offered for bookable shipments that are booked or not sent by the user
        val bookingInfo = fragment.trackingItemsStorageService.getBookingInfoOfShipment(trackingItem.trackingId!!)
        // A null booking status counts as neither booked nor bookable, which always hides the
        // button below.
        val shipmentIsBooked = if (bookingInfo.status != null) bookingInfo.status!!.isBooked() else false
        val trackingItemIsNotFromMe = trackingItem.shipmentDirection !== ShipmentDirection.FROM_ME
        val shipmentHasBookables = if (bookingInfo.status != null) bookingInfo.status!!.hasBookables else false
        // Worked cases: an unbooked shipment sent by the user with bookables gives !(false ||
        // false) = true, so the button is hidden. An incoming shipment with bookables gives
        // !(false || true) || false = false, so the button stays. Any shipment without bookables
        // hides it.
        if (!(shipmentIsBooked || trackingItemIsNotFromMe) || !shipmentHasBookables) {
            preferredServiceBtn.setVisibility(View.GONE)
        }

        dialog.show()

        return true
    }

    /**
     * Opens the postal code dialog directly, without going through the long-press options dialog.
     */
    override fun onPreferredService(shipment: TrackingItem) {
        fragment.showPostalCodeDialog(shipment)
    }
}
