/*
 * Shows one stored parcel label and offers share, print and copy actions for it. On every start,
 * the fragment reads the label id from its arguments and loads the label through
 * ParcelLabelService. The result is kept in a field and written into the inflated layout, and a QR
 * code image is then requested asynchronously from the shipment tracking service. The three
 * buttons act on that stored label, so they only work once a load has completed. Printing also
 * needs the PrintService that onActivityCreated creates before the user can tap.
 */
package de.dallera.app.fragments.parcellabel

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.print.PrintJob
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import de.dallera.app.HermesBaseActivity
import de.dallera.app.R
import de.dallera.app.Screen
import de.dallera.app.fragments.ResultDialogFragment
import de.dallera.app.models.TargetCountryItem
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.parcel.ParcelLabel
import de.dallera.app.services.Callback
import de.dallera.app.services.DI
import de.dallera.app.services.ParcelLabelService
import de.dallera.app.services.PrintService
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog
import de.dallera.app.util.hide
import de.dallera.app.util.show
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LabelDetailFragment : ResultDialogFragment() {

    /**
     * Stays null until the load callback passes a label to setParcelLabel; onCopy, onPrint and
     * onShare all read it from here.
     */
    private var parcelLabel: ParcelLabel? = null
    private var printButton: Button? = null
    /**
     * Set only in onActivityCreated, and only when the fragment is attached to an activity.
     */
    private var printService: PrintService? = null

    /**
     * Builds a new label from clones of the parcel class and both addresses plus the auction
     * number, delivery type and shop id; every other field keeps the defaults of a fresh
     * ParcelLabel. The loaded label must have a parcel class and both addresses, because the !!
     * accesses throw NullPointerException, which the catch below does not handle.
     */
    private fun onCopy() {
        val copyOfLabel = ParcelLabel()
        try {
            copyOfLabel.parcelClass = parcelLabel!!.parcelClass!!.clone()
            copyOfLabel.receiverAddress = parcelLabel!!.receiverAddress!!.clone()
            copyOfLabel.senderAddress = parcelLabel!!.senderAddress!!.clone()
            copyOfLabel.auctionNumber = parcelLabel!!.auctionNumber
            copyOfLabel.deliveryType = parcelLabel!!.deliveryType
            copyOfLabel.shopId = parcelLabel!!.shopId
        } catch (e: CloneNotSupportedException) {
            // On CloneNotSupportedException only the stack trace is printed, and the partly filled
            // copy is still saved below.
            e.printStackTrace()
        }

        // The Boolean result is ignored, and navigation happens in every case; the id handed to
        // the list screen is whatever copyOfLabel.id holds when the callback runs.
        DI.get(ParcelLabelService::class.java).addOrUpdateParcelLabels(listOf(copyOfLabel), object : Callback<Boolean> {
            override fun accept(result: Boolean?) {
                val data = Bundle()
                data.putInt("parcelLabelId", copyOfLabel.id)
                (activity as HermesBaseActivity).showFragment(Screen.ParcelLabels, data)
            }
        })
    }

    private fun onPrint() {
        // Disabled to block repeated taps while a job is being created; it is re-enabled only in
        // printJobCreated.
        printButton!!.isEnabled = false

        printService!!.printParcelLabel(parcelLabel, object : PrintService.PrintCallback() {
            override fun printJobCreated(job: PrintJob?) {
                showPrintInfoDialog(job)
                printButton!!.isEnabled = true
            }
        })
    }

    private fun onShare() {
        Utils.nonNull(activity)

        // Only a false result shows the failure dialog; success is silent, and a null result fails
        // at success!!.
        DI.get(ParcelLabelService::class.java).sendParcelLabelByEmail(activity!!, parcelLabel, object : Callback<Boolean> {
            override fun accept(success: Boolean?) {
                if (!success!!) {
                    AlertDialog.Builder(activity!!)
                            .setMessage("Paketschein konnte nicht geteilt werden.")
                            .setPositiveButton(R.string.button_ok, null).show()
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_parcel_labels_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(R.string.fragment_title_parcel_label_details)

        view.findViewById<Button>(R.id.share).setOnClickListener { onShare() }

        printButton = view.findViewById(R.id.print)
        printButton!!.setOnClickListener { onPrint() }

        // The in-layout title is shown only in tablet mode and is removed from the layout on
        // phones.
        if (!isTabletMode) {
            view.findViewById<TextView>(R.id.title).visibility = View.GONE
        }

        view.findViewById<Button>(R.id.copy).setOnClickListener { onCopy() }
    }

    /**
     * A null or empty job number is shown as "-". A label without a parcel class leaves the parcel
     * id and price views with their layout text.
     */
    private fun setParcelIDsAndClass(parcelLabel: ParcelLabel) {
        view!!.findViewById<TextView>(R.id.trackingId).text = parcelLabel.trackingId

        if (parcelLabel.jobNo != null && parcelLabel.jobNo!!.isNotEmpty()) {
            view!!.findViewById<TextView>(R.id.jobNo).text = parcelLabel.jobNo
        } else {
            view!!.findViewById<TextView>(R.id.jobNo).text = "-"
        }

        val parcelClass = parcelLabel.parcelClass ?: return
        view!!.findViewById<TextView>(R.id.parcelId).text = parcelClass.id
        view!!.findViewById<TextView>(R.id.price).text = parcelClass.formattedPrice
    }

    private fun setParcelLabel(parcelLabel: ParcelLabel?) {
        this.parcelLabel = parcelLabel
        Utils.nonNull(activity)
        // A null label only raises a message dialog, so the detail views keep whatever they showed
        // before.
        if (parcelLabel == null) {
            AlertDialog.Builder(activity!!)
                    .setMessage("Paketschein kann nicht geladen werden. Dies sollte nicht passieren.")
                    .setPositiveButton(R.string.button_ok, null).show()
        } else {

            setParcelIDsAndClass(parcelLabel)

            setSenderAddress(parcelLabel)
            setReceiverAddress(parcelLabel)

            setQRCode(parcelLabel)

            view!!.findViewById<ImageView>(R.id.redeemed).visibility = if (parcelLabel.isRedeemed) View.VISIBLE else View.GONE
        }
    }

    /**
     * Handles the QR code download; both paths switch to the UI thread and stop quietly if the
     * fragment's view is already gone.
     */
    private inner class QRCodeCallback : ResultOrErrorCallback<ByteArray?, RestError<HermesValidationError>> {
        override fun onResult(bytes: ByteArray?) {
            // The 250 ms pause runs in a GlobalScope coroutine that is not tied to the fragment;
            // the view null check afterwards covers a fragment destroyed during the wait.
            GlobalScope.launch {
                delay(250)
                activity?.runOnUiThread {
                    val root = view ?: return@runOnUiThread
                    root.findViewById<ProgressBar>(R.id.qrCodeLoader).hide()
                    val bitmap = if (bytes != null) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
                    if (bitmap != null) {
                        val imageView = root.findViewById<ImageView>(R.id.qrCode)
                        // The bitmap is resized to the image view's current pixel size with
                        // filtering off; a 0×0 view at this moment would make createScaledBitmap
                        // throw.
                        imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, root.findViewById<ImageView>(R.id.qrCode).width, root.findViewById<ImageView>(R.id.qrCode).height, false))
                    } else {
                        // A result without a decodable image goes through the error path with code 999, so it
                        // shows the same placeholder and hint dialog as a failed request.
                        onError(RestError<HermesValidationError>(999, Exception()))
                    }
                }
            }
        }

        /**
         * Hides the spinner, shows the incomplete QR placeholder and raises a hint dialog,
         * whatever the error code is.
         */
        override fun onError(error: RestError<HermesValidationError>) {
            activity?.runOnUiThread {
                val root = view ?: return@runOnUiThread
                root.findViewById<ProgressBar>(R.id.qrCodeLoader).hide()
                root.findViewById<ImageView>(R.id.qrCode).setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_qrcode_incomplete))
                InfoDialog.showAlertDialog(activity, getString(R.string.title_hint), getString(R.string.message_parcel_label_error_qr_code_missing))
            }
        }
    }

    /**
     * With no application or tracking service, no request is made and the spinner keeps running; a
     * missing QR code URL is sent as an empty string.
     */
    private fun setQRCode(parcelLabel: ParcelLabel) {
        val application = application
        if (application != null) {
            val shipmentTrackingService = application.shipmentTrackingService
            if (shipmentTrackingService != null) {
                shipmentTrackingService.getShipmentPng(activity as Activity, parcelLabel.qrCodeUrl ?: "", QRCodeCallback())
            }
        }
    }

    private fun setReceiverAddress(parcelLabel: ParcelLabel) {
        val address = parcelLabel.receiverAddress ?: return
        // Street and house number are joined with one space, for example "Hauptstr" and "5" become
        // "Hauptstr 5".
        val street = address.street + " " + Utils.trimToNonNull(address.streetNo)
        view!!.findViewById<TextView>(R.id.receiverName).text = address.fullName
        view!!.findViewById<TextView>(R.id.receiverStreet).text = street
        view!!.findViewById<TextView>(R.id.receiverPostalCodeAndCity).text = address.postalCodeAndCity
        // The receiver's flag comes from the label's target country, while the sender's flag below
        // is always Germany.
        view!!.findViewById<TextView>(R.id.receiverCountry).text = TargetCountryItem.toEmojiFlagString(parcelLabel.targetCountry)
        val addressExtension = parcelLabel.receiverAddress!!.addressExtension

        // These optional views are only ever switched to visible, so values shown by an earlier
        // load on the same view stay visible.
        if (addressExtension != null) {
            view!!.findViewById<TextView>(R.id.receiverAddressExtension).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.receiverAddressExtension).text = addressExtension
        }

        val areaCode = parcelLabel.receiverAddress!!.phoneAreaCode
        val phoneNo = parcelLabel.receiverAddress!!.phoneNumber

        // On the receiver side, the optionals container is opened by a phone number or email but
        // not by an address extension alone.
        if (areaCode != null || phoneNo != null) {
            view!!.findViewById<LinearLayout>(R.id.receiverOptionals).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.receiverPhone).visibility = View.VISIBLE
            // Area code and number are concatenated with no separator, so "030" and "1234567" show
            // as "0301234567".
            view!!.findViewById<TextView>(R.id.receiverPhone).text = Utils.trimToNonNull(areaCode) + Utils.trimToNonNull(phoneNo)
        }

        val email = parcelLabel.receiverAddress!!.email

        if (email != null) {
            view!!.findViewById<LinearLayout>(R.id.receiverOptionals).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.receiverEmail).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.receiverEmail).text = email
        }
    }

    private fun setSenderAddress(parcelLabel: ParcelLabel) {
        val address = parcelLabel.senderAddress ?: return
        val street = address.street + " " + Utils.trimToNonNull(address.streetNo)
        view!!.findViewById<TextView>(R.id.senderName).text = address.fullName
        view!!.findViewById<TextView>(R.id.senderStreet).text = street
        view!!.findViewById<TextView>(R.id.senderPostalCodeAndCity).text = address.postalCodeAndCity
        view!!.findViewById<TextView>(R.id.senderCountry).text = TargetCountryItem.germany.toEmojiFlagString()

        val addressExtension = parcelLabel.senderAddress!!.addressExtension

        if (addressExtension != null) {
            view!!.findViewById<LinearLayout>(R.id.senderOptionals).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.senderAddressExtension).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.senderAddressExtension).text = addressExtension
        }

        val areaCode = parcelLabel.senderAddress!!.phoneAreaCode
        val phoneNo = parcelLabel.senderAddress!!.phoneNumber

        // Unlike the receiver branch, this does not open senderOptionals, so the phone line
        // appears only if an extension or email has opened the container.
        if (areaCode != null || phoneNo != null) {
            view!!.findViewById<TextView>(R.id.senderPhone).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.senderPhone).text =Utils.trimToNonNull(areaCode) + Utils.trimToNonNull(phoneNo)
        }

        val email = parcelLabel.senderAddress!!.email

        if (email != null) {
            view!!.findViewById<LinearLayout>(R.id.senderOptionals).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.senderEmail).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.senderEmail).text = email
        }
    }

    /**
     * Does nothing once the fragment is detached; the print dialog can't be dismissed by back or
     * outside taps and requires a non-null job.
     */
    private fun showPrintInfoDialog(job: PrintJob?) {
        if (activity == null) {
            return
        }

        val dialog = PrintLabelDialog()
        dialog.setPrintJob(job!!)
        dialog.isCancelable = false
        dialog.show(activity!!.supportFragmentManager, "fragment_parcel_label_print_info_dialog")
    }

    /**
     * The PayPal section is shown when a nonce exists and is never hidden again by this method.
     */
    private fun updateUi() {
        if (parcelLabel == null) {
            return
        }

        if (parcelLabel!!.paypalNonce != null) {
            view!!.findViewById<LinearLayout>(R.id.payPalContainer).show()
        }
    }

    private fun loadParcelLabel() {
        // Without arguments, the id passed to the service is -1.
        val parcelLabelId = if (arguments != null) arguments!!.getInt("id", -1) else -1
        DI.get(ParcelLabelService::class.java).loadParcelLabel(parcelLabelId, object : Callback<ParcelLabel> {
            override fun accept(parcelLabel: ParcelLabel?) {
                setParcelLabel(parcelLabel)
                updateUi()
            }
        })
    }

    /**
     * Runs on every start, so coming back to this screen reloads the label and fills the views
     * again.
     */
    override fun onStart() {
        super.onStart()

        trackEvent("paketschein/details")

        loadParcelLabel()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (activity != null) {
            printService = PrintService(activity!!)
        }
    }

    companion object {
        /**
         * Stores the id under "id", the key loadParcelLabel reads; a fragment built any other way
         * loads with id -1.
         */
        fun instance(parcelLabelId: Int): LabelDetailFragment {
            val fragment = LabelDetailFragment()

            val args = Bundle()
            args.putInt("id", parcelLabelId)
            fragment.arguments = args

            return fragment
        }
    }
}
