/*
 * Shows the result screen after a parcel label is created: it loads the label by the id passed in
 * its arguments, shows the label's QR code and offers actions to view, share, print, copy or
 * finish. onCreate reads the id, onActivityCreated builds the PrintService and starts loading the
 * label, and the load callback stores it in the shared parcelLabel field that every button handler
 * reads. onStart also sends a one-time conversion request for a stored id, but only when consent
 * is granted. Most actions end with dismissToRoot followed by a broadcast that
 * LabelOverviewFragment uses to select or reload labels.
 */
package de.dallera.app.fragments.parcellabel.steps

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.print.PrintJob
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import de.dallera.app.R
import de.dallera.app.fragments.ResultDialogFragment
import de.dallera.app.fragments.parcellabel.LabelOverviewFragment
import de.dallera.app.fragments.parcellabel.PrintLabelDialog
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.parcel.ParcelLabel
import de.dallera.app.services.Callback
import de.dallera.app.services.DI
import de.dallera.app.services.ParcelLabelService
import de.dallera.app.services.PrintService
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.usercentrics.ConsentService
import de.dallera.app.util.InfoDialog
import de.dallera.app.util.SharingUtil
import de.dallera.app.util.hide
import de.dallera.app.util.show

class CreatedLabelFragment : ResultDialogFragment() {

    /**
     * Stays 0 when the fragment has no arguments or no "id" entry, and that 0 is then passed to
     * loadParcelLabel.
     */
    private var parcelId = 0

    /**
     * Built only once an activity exists in onActivityCreated; onPrint unwraps it, so printing
     * relies on that step having run.
     */
    private var printService: PrintService? = null
    private var printButton: Button? = null
    private var qrCodeImageView: ImageView? = null

    /**
     * Stays null until the load callback runs, and also when loading returns nothing; the share,
     * show and print handlers pass it on as it is.
     */
    private var parcelLabel: ParcelLabel? = null

    /**
     * Reads the id stored under the label-process key and sends it once with a Volley GET, then
     * deletes it; returning early leaves it in place so a later onStart can try again.
     */
    private fun checkForAdConversionTracking() {
        val sharedPreferences: SharedPreferences? = context?.getSharedPreferences("AditionTracking", Context.MODE_PRIVATE)
        var adId: String? = sharedPreferences?.getString("ParcelLabel.start.label.process", null)

        // With no context the request is skipped, and deleteAdvertisingId also does nothing
        // because the preferences lookup gives null.
        if (context != null) {
            // Without application or consent the stored id is kept
            val application = application ?: return
            val usercentricsUtil = application.usercentricsUtil

            // A missing consent helper gives null here, so `!= true` counts it as no consent.
            if (usercentricsUtil?.serviceEnabled(ConsentService.adition) != true) return

            if (adId != null) {
                // Each call creates its own queue, and the success and error listeners both stop
                // it, so it is not left running after the single request.
                val queue = Volley.newRequestQueue(context)
                val url = "https://ad1.adfarm1.adition.com/track?tid=YOUR_TRACKING_ID&sid=YOUR_SITE_ID&type=js&autaclids=$adId"
                val stringRequest = StringRequest(url, Response.Listener<String> { response ->
                    print(response)
                    queue.stop()
                }, Response.ErrorListener { error ->
                    print(error)
                    queue.stop()
                })

                queue.add(stringRequest)
            }
        }

        // Reached only when consent is granted or there is no context, so a stored id is sent at
        // most once.
        deleteAdvertisingId()
    }

    private fun deleteAdvertisingId() {
        val sharedPreferences: SharedPreferences? = context?.getSharedPreferences("AditionTracking", Context.MODE_PRIVATE)
        // Putting a null string is the same as removing the key, and apply writes the change
        // asynchronously.
        sharedPreferences?.edit()?.putString("ParcelLabel.start.label.process", null)?.apply()
    }

    override fun consumeOnBackPressed(): Boolean {
        // Back goes to the root screen instead of the previous creation step, and returning true
        // marks the press as handled.
        dismissToRoot()
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hideTitle()
        setTitle(R.string.fragment_title_label_created)

        qrCodeImageView = requireView().findViewById(R.id.qrCode)
        // The QR image and the details button both lead to onShow.
        qrCodeImageView!!.setOnClickListener { onShow() }

        requireView().findViewById<Button>(R.id.details).setOnClickListener { onShow() }
        requireView().findViewById<Button>(R.id.share).setOnClickListener { onShare() }

        printButton = requireView().findViewById<Button>(R.id.print)
        printButton!!.setOnClickListener { onPrint() }

        requireView().findViewById<Button>(R.id.complete).setOnClickListener { onComplete() }
        requireView().findViewById<Button>(R.id.copy).setOnClickListener { onCopy() }

        requireView().findViewById<ImageButton>(R.id.shareTwitter).setOnClickListener {
            SharingUtil.shareViaTwitter(context)
        }
        requireView().findViewById<ImageButton>(R.id.shareFacebook).setOnClickListener {
            SharingUtil.shareViaFacebook(context)
        }
        requireView().findViewById<ImageButton>(R.id.shareMail).setOnClickListener {
            SharingUtil.shareViaMail(context)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        parcelId = if (arguments != null) requireArguments().getInt("id", 0) else 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_create_complete, container, false)
    }

    /**
     * Loading starts here, after the view exists, because updateUi and the QR callback both use
     * views found in onViewCreated.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.let {
            printService = PrintService(it)
        }

        loadParcelLabel()
    }

    override fun onStart() {
        super.onStart()

        // onStart can run many times, but the id is cleared after the first send, so the request
        // is not repeated.
        checkForAdConversionTracking()
    }

    private fun loadParcelLabel() {
        DI.get(ParcelLabelService::class.java).loadParcelLabel(parcelId, object : Callback<ParcelLabel> {
            override fun accept(label: ParcelLabel?) {
                // The label is stored before updateUi runs, because updateUi reads the field and
                // not the parameter.
                setParcelLabel(label)
                updateUi()
            }
        })
    }

    /**
     * The label is stored even when it is null; in that case an alert is shown and no QR code is
     * requested. Otherwise the QR PNG is fetched from its qrCodeUrl, and a missing URL is sent as
     * an empty string.
     */
    private fun setParcelLabel(parcelLabel: ParcelLabel?) {
        this.parcelLabel = parcelLabel
        Utils.nonNull(activity)

        if (parcelLabel == null) {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setMessage("Paketschein kann nicht geladen werden. Dies sollte immer funktionieren.")
            builder.setPositiveButton(R.string.button_ok, null)
            builder.show()
            return
        }

        // Without an application or a tracking service nothing is fetched, and the image view
        // keeps its layout drawable.
        application?.shipmentTrackingService?.let {
            it.getShipmentPng(activity as Activity, parcelLabel.qrCodeUrl
                    ?: "",
                    object : ResultOrErrorCallback<ByteArray?, RestError<HermesValidationError>> {
                        override fun onResult(bytes: ByteArray?) {
                            Log.d("", "")
                            if (bytes != null) {
                                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                qrCodeImageView?.let { iv ->
                                    iv.setImageBitmap(Bitmap.createScaledBitmap(bitmap, iv.width, iv.height, false))
                                }
                            }
                        }

                        override fun onError(ex: RestError<HermesValidationError>) {
                            // Skips the fallback image and alert when the fragment was detached
                            // before the error arrived.
                            if (activity == null || context == null) return
                            qrCodeImageView!!.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_qrcode_incomplete))
                            InfoDialog.showAlertDialog(activity, getString(R.string.title_hint), getString(R.string.message_parcel_label_error_qr_code_missing))
                        }
                    })
        }
    }

    private fun updateUi() {
        // A PayPal nonce shows the PayPal block in place of the final instruction; without one the
        // layout keeps its defaults.
        if (parcelLabel?.paypalNonce != null) {
            requireView().findViewById<LinearLayout>(R.id.payPalContainer).show()
            requireView().findViewById<LinearLayout>(R.id.lastInstruction).hide()
        }
    }

    private fun onShow() {
        Utils.nonNull(activity)

        // The dialog is dismissed first, and the broadcast then tells the overview which label to
        // select.
        dismissToRoot()
        LabelOverviewFragment.sendSelectParcelLabelBroadcast(requireActivity(), parcelLabel)
    }

    private fun onShare() {
        Utils.nonNull(activity)

        DI
            .get(ParcelLabelService::class.java)
            .sendParcelLabelByEmail(
                requireActivity(),
                parcelLabel,
                object : Callback<Boolean> {
                    // The flag reports whether the service already showed an alert itself; only
                    // when it did not does this fallback message appear.
                    override fun accept(alertShown: Boolean?) {
                        if (!alertShown!!) {
                            AlertDialog.Builder(requireActivity()).apply {
                                setMessage("Paketschein konnte nicht geteilt werden.")
                                setPositiveButton(
                                    R.string.button_ok,
                                    null
                                )
                                show()
                            }
                        }
                    }

                }
            )
    }

    private fun onPrint() {
        // Disabled so that repeated taps cannot start more print requests; printJobCreated turns
        // it back on.
        printButton!!.isEnabled = false
        printService!!.printParcelLabel(
            parcelLabel,
            object : PrintService.PrintCallback() {
                override fun printJobCreated(printJob: PrintJob?) {
                    showPrintInfoDialog(printJob)
                    printButton!!.isEnabled = true
                }
            }
        )
    }

    private fun showPrintInfoDialog(printJob: PrintJob?) {
        if (activity == null) {
            return
        }
        val manager = requireActivity().supportFragmentManager
        val dialog = PrintLabelDialog()

        // A null job re-enables the button but shows no dialog.
        if (printJob != null) {
            dialog.setPrintJob(printJob)
            dialog.show(manager, "fragment_parcel_label_print_info_dialog")
        }
    }

    private fun onCopy() {
        Utils.nonNull(activity)
        if (parcelLabel == null) return
        // The copy gets the parcel class, addresses, auction number, delivery type and shop id.
        // The class and addresses are cloned so that editing the copy does not change the
        // original. If a clone throws, the fields after it keep their defaults.
        val copyOfLabel = ParcelLabel().apply {
            try {
                parcelClass = parcelLabel!!.parcelClass!!.clone()
                receiverAddress = parcelLabel!!.receiverAddress!!.clone()
                senderAddress = parcelLabel!!.senderAddress!!.clone()
                auctionNumber = parcelLabel!!.auctionNumber
                deliveryType = parcelLabel!!.deliveryType
                shopId = parcelLabel!!.shopId
            } catch (e: CloneNotSupportedException) {
                e.printStackTrace()
            }
        }

        DI
            .get(ParcelLabelService::class.java)
            .addOrUpdateParcelLabels(
                listOf(copyOfLabel),
                object : Callback<Boolean> {
                    // The result flag is ignored; the screen closes and the overview selects the
                    // copy in any case.
                    override fun accept(param: Boolean?) {
                        dismissToRoot()

                        LabelOverviewFragment.sendSelectParcelLabelBroadcast(
                            requireActivity(),
                            copyOfLabel
                        )
                    }

                }
            )
    }

    private fun onComplete() {
        Utils.nonNull(activity)

        dismissToRoot()
        // Closes the flow and asks the overview to reload its labels so that the new one appears.
        LabelOverviewFragment.sendParcelLabelReloadBroadcast(requireActivity())
    }

    companion object {

        /**
         * The id goes into the arguments under "id", the key onCreate reads, so it is still there
         * when the fragment is recreated.
         */
        fun instance(parcelId: Int): CreatedLabelFragment {
            val fragment = CreatedLabelFragment()

            val arguments = Bundle()
            arguments.putInt("id", parcelId)
            fragment.arguments = arguments

            return fragment
        }

    }

}
