/*
 * Renders the header card of a shipment's detail list: its name, tracking id, direction and, once
 * known, its delivery address. bind stores the shipment, reloads its cached booking info from
 * TrackingItemsStorageService and reruns initViewHolder, which fills the texts and attaches the
 * click handlers. The address button starts a postal-code flow: a stored zip is used directly,
 * otherwise a dialog asks for one. EDLService then fetches bookable details, and the callback
 * stores them and renders the card again. Renaming is passed to the listener, and tapping the id
 * or its label copies the id to the clipboard.
 */
package de.dallera.app.adapters.tracking.viewholder

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import de.dallera.app.R
import de.dallera.app.adapters.tracking.interfaces.OnShipmentDetailActionListener
import de.dallera.app.models.ShipmentDirection
import de.dallera.app.models.TrackingItem
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.edl.BookableDetails
import de.dallera.app.models.gson.edl.BookableInfo
import de.dallera.app.services.DI
import de.dallera.app.services.EDLService
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.services.TrackingItemsStorageService
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog
import de.dallera.app.util.hide
import de.dallera.app.util.show
import de.dallera.app.widgets.ClearableEditText

class BaseInfoViewHolder(val view: View, var listener: OnShipmentDetailActionListener? = null, var activity: Activity? = null) : RecyclerView.ViewHolder(view) {
    /**
     * Set by bind and read by every other method; while it is null, no booking info is read and no
     * fetch is made.
     */
    private var shipment: TrackingItem? = null
    /**
     * Cached booking info for the shipment; its details.deliveryAddress decides whether the
     * address text or the address button is shown.
     */
    private var bookingInfo: BookableInfo? = null

    fun bind(shipment: TrackingItem) {
        this.shipment = shipment
        // Must run before initViewHolder, because setupReceiverAddress reads bookingInfo.
        bookingInfo = readBookingInfo()
        initViewHolder()
    }

    /**
     * The reverse of showAddressSection: with no known address, the button to request it is shown
     * instead.
     */
    private fun hideAddressSection() {
        hide(view.findViewById<TextView>(R.id.addressLabel))
        hide(view.findViewById<TextView>(R.id.addressInfo))
        show(view.findViewById<Button>(R.id.addressBtn))
    }

    /**
     * Called from bind and again after a successful fetch; setOnClickListener replaces the earlier
     * handlers, so they do not pile up.
     */
    private fun initViewHolder() {
        view.findViewById<TextView>(R.id.shipmentName).text = shipment?.name
        view.findViewById<TextView>(R.id.shipmentId).text = shipment?.trackingId
        setupShipmentDirection()
        setupReceiverAddress()
        setupClipboardAction()
        setupRenameBtn()
        setupAddressBtn()
    }

    private fun askForPostalCode()
    {
        // Limits the postal code field to five characters, using the InputLengthFilters function
        // object.
        var postalCodeLengthFilter = InputLengthFilters(5)
        // Reads from storage again, so a zip stored after binding is also found.
        bookingInfo = readBookingInfo()
        var postalCode = bookingInfo?.zip
        if (postalCode != null)
        {
            // A known zip skips the dialog and goes straight to the fetch.
            onPostalCodeEntered(postalCode)
            return
        }

        // no stored postal code, so ask the user for one
        val dialogView = LayoutInflater.from(view.context).inflate(R.layout.dialog_shipment_access_prefered_service, (view as ViewGroup), false)
        val postalCodeEditText = dialogView.findViewById<ClearableEditText>(R.id.edit)
        postalCodeEditText.filters = postalCodeLengthFilter
        val builder = AlertDialog.Builder(dialogView.context)
        builder.setTitle(R.string.edl_title_postalcode_access)
        builder.setMessage(R.string.edl_message_postalcode_access_for_address)
        builder.setView(dialogView)
        // The entered text is sent as it is; the only limit is the five-character filter, so
        // shorter input is sent too.
        builder.setPositiveButton(R.string.button_ok) { _, _ -> onPostalCodeEntered(postalCodeEditText.text.toString()) }
        // Cancel only closes the dialog and starts no fetch.
        builder.setNegativeButton(R.string.button_cancel, null)
        builder.show()
    }

    private fun onPostalCodeEntered(postalCode: String)
    {
        // With no shipment bound, no request is made.
        if (shipment != null) {
            val edlService = DI.get(EDLService::class.java)
            // The callback keeps this tracking id, so a late reply can be checked against
            // whichever shipment is bound when it arrives.
            edlService.getBookableDetails(activity, shipment!!.trackingId!!, postalCode, edlDetailCallback(shipment!!.trackingId!!))
        }
    }

    private fun edlDetailCallback(shipmentId: String): ResultOrErrorCallback<BookableDetails, RestError<HermesValidationError>>
    {
        return object : ResultOrErrorCallback<BookableDetails, RestError<HermesValidationError>> {
            override fun onError(error: RestError<HermesValidationError>)
            {
                // Copied to a local so that the null check still holds for the call.
                val currentActivity = activity
                if (currentActivity != null) {
                    InfoDialog.handleApiError(currentActivity, error)
                } else {
                    // Without an activity, only the first API error's message is shown, under a
                    // generic error title.
                    InfoDialog.showAlertDialog(view.context, view.resources.getString(R.string.title_error), error.apiErrors?.get(0)?.message)
                }
            }

            override fun onResult(details: BookableDetails?)
            {
                // ignore results that arrive after the holder was bound to another shipment
                if (shipment != null && shipment?.trackingId == shipmentId) {
                    // The storage service saves the details and returns the resulting
                    // BookableInfo, which replaces the cache before the card is rendered again.
                    bookingInfo = DI.get(TrackingItemsStorageService::class.java).storeToBookingInfo(shipmentId, details)
                    initViewHolder()
                }
            }
        }
    }

    /**
     * Returns null when no shipment is bound; otherwise it returns the stored entry for the
     * tracking id, which can itself be null.
     */
    private fun readBookingInfo() : BookableInfo?
    {
        if (this.shipment != null) {
            val db = DI.get(TrackingItemsStorageService::class.java)
            return db.getBookingInfoOfShipment(this.shipment!!.trackingId!!)
        }
        return null
    }

    private fun setupAddressBtn() {
        val addressBtn = view.findViewById<Button>(R.id.addressBtn)
        addressBtn.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
               askForPostalCode()
            }

        })
    }

    /**
     * The id and its label both copy the same id text.
     */
    private fun setupClipboardAction() {
        val idTextView = view.findViewById<TextView>(R.id.shipmentId)
        idTextView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                toClipboard(view.findViewById(R.id.shipmentId), R.string.clipbox_shipment_id)
            }
        })

        val idLabelTextView = view.findViewById<TextView>(R.id.shipmentIdLabel)
        idLabelTextView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                toClipboard(view.findViewById(R.id.shipmentId), R.string.clipbox_shipment_id)
            }
        })
    }

    private fun setupReceiverAddress() {
        // A null at any point along bookingInfo, details or deliveryAddress hides the section.
        val deliveryAddress = bookingInfo?.details?.deliveryAddress
        if (deliveryAddress != null) {
            showAddressSection()
            val addressTextView = view.findViewById<TextView>(R.id.addressInfo)
            addressTextView.text = deliveryAddress.toFormattedString()
        } else {
            hideAddressSection()
        }
    }

    private fun setupRenameBtn() {
        val addressTextView = view.findViewById<TextView>(R.id.shipmentName)
        addressTextView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Renaming is handled outside the holder; with no listener, the tap does nothing.
                listener?.onRenameShipment()
            }

        })
    }

    private fun setupShipmentDirection() {
        // setup shipment direction
        if (shipment?.shipmentDirection == ShipmentDirection.FROM_ME) {
            view.findViewById<TextView>(R.id.direction).text = view.resources.getString(R.string.label_my_shipping)
        } else {
            view.findViewById<TextView>(R.id.direction).text = view.resources.getString(R.string.label_my_receipt)
        }
    }

    private fun showAddressSection() {
        show(view.findViewById<TextView>(R.id.addressLabel))
        show(view.findViewById<TextView>(R.id.addressInfo))
        hide(view.findViewById<Button>(R.id.addressBtn))
    }

    /**
     * Puts the text on the primary clip, labelled with the resource string, and confirms with a
     * short toast that uses the same string.
     */
    private fun toClipboard(fromTextView: TextView, toTextResourceId:Int) {
        val title = view.resources.getText(toTextResourceId)
        val clipboard = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(title, fromTextView.text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(view.context, "${title} kopiert", Toast.LENGTH_SHORT).show()
    }
}
