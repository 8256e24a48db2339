/*
 * Shows the final review step of creating a parcel label and orders the label, either directly or
 * after a PayPal one-time payment through Braintree. onCreate reads the parcel id, onViewCreated
 * wires the step rows, toggles and checkbox, and onActivityCreated loads the label, which
 * setParcelLabel writes into the views and keeps in parcelLabel. The next button runs onNext,
 * which either orders at once or starts PayPal; the Braintree listener callbacks then either order
 * with the nonce or reopen the payment type step. Ordering stores the label for tracking and opens
 * the created label step, while a failed order clears the nonce and reports the error.
 */
package de.dallera.app.fragments.parcellabel.steps

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.braintreepayments.api.BraintreeFragment
import com.braintreepayments.api.PayPal
import com.braintreepayments.api.exceptions.InvalidArgumentException
import com.braintreepayments.api.interfaces.BraintreeCancelListener
import com.braintreepayments.api.interfaces.BraintreeErrorListener
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener
import com.braintreepayments.api.models.PayPalRequest
import com.braintreepayments.api.models.PaymentMethodNonce

import de.dallera.app.Config
import de.dallera.app.R
import de.dallera.app.fragments.ResultDialogFragment
import de.dallera.app.fragments.parcellabel.steps.substeps.PaymentConditionDialogFragment
import de.dallera.app.fragments.parcellabel.steps.substeps.PrivacyDialogFragment
import de.dallera.app.models.ShipmentDirection
import de.dallera.app.models.TargetCountryItem
import de.dallera.app.models.TrackingItem
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.parcel.ParcelLabel
import de.dallera.app.models.parcel.PaymentType
import de.dallera.app.services.Callback
import de.dallera.app.services.DI
import de.dallera.app.services.ParcelLabelService
import de.dallera.app.services.RemoteConfigService
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog
import de.dallera.app.util.CaldalinUtil
import de.dallera.app.util.handleUrlClicks
import de.dallera.app.util.hide
import de.dallera.app.util.show

import java.util.Date

class SummaryFragment : ResultDialogFragment(),
                        PaymentMethodNonceCreatedListener,
                        BraintreeCancelListener,
                        BraintreeErrorListener {

	/**
	 * Created anew on each PayPal attempt in onNext, with this fragment registered as its listener
	 * for nonce, cancel and error callbacks.
	 */
	private var braintreeFragment : BraintreeFragment? = null

	/**
	 * Identifies the label for loading and is handed to every step dialog; stays 0 until onCreate
	 * runs and becomes -1 when no "id" argument was given.
	 */
	internal var parcelId = 0

	private var sandboxKey = "<SANDBOX_TOKENIZATION_KEY>"

	/**
	 * Authorization passed to BraintreeFragment.newInstance when the PayPal flow starts.
	 */
	private var productionKey = Config.getPayPalAuthorization()

    /**
     * Null until loading succeeds; the toggle methods dereference it with !!, so they must only
     * run after setParcelLabel has stored a label.
     */
    private var parcelLabel: ParcelLabel? = null

	/**
	 * Makes the summary page event fire only for the first label delivered to this instance.
	 */
	private var isFirstStart = true

	override fun onCreate (savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Falls back to -1 both when there are no arguments and when the bundle has no "id" key.
		parcelId = arguments?.getInt("id", -1) ?: -1
	}

	override fun onCreateView (inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_create_step_summary, container, false)
	}

	/**
	 * Loading happens here, after onViewCreated, so the views that setParcelLabel fills already
	 * exist.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		loadParcelLabel()
	}

	override fun onViewCreated (view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		super.hideTitle()

        requireView().findViewById<TextView>(R.id.additionalReceiverInfo).setOnClickListener { toggleAdditionalReceiverInfo() }
        requireView().findViewById<TextView>(R.id.additionalSenderInfo).setOnClickListener { toggleAdditionalSenderInfo() }
        requireView().findViewById<CheckBox>(R.id.disclaimerCheckbox).setOnCheckedChangeListener { _, _ -> updateUIState() }
        requireView().findViewById<TextView>(R.id.disclaimer).setOnClickListener { onDisclaimer() }
        requireView().findViewById<Button>(R.id.nextButton).setOnClickListener { onNext() }

        requireView().findViewById<View>(R.id.stepDeliveryType).setOnClickListener { jumpToDeliveryType() }
        requireView().findViewById<View>(R.id.stepParcelClass).setOnClickListener { jumpToParcelClass() }
        requireView().findViewById<View>(R.id.stepReceiverAddress).setOnClickListener { jumpToReceiverAddress() }
        requireView().findViewById<View>(R.id.stepSenderAddress).setOnClickListener { jumpToSenderAddress() }
        requireView().findViewById<View>(R.id.stepPaymentType).setOnClickListener { jumpToPaymentType() }

		updateUIState()
	}

	/**
	 * Leaving the screen, for example while the PayPal flow is shown, hides the spinner and sets
	 * the button from the checkbox again, undoing disableNextButton from onNext.
	 */
	override fun onPause () {
		super.onPause()
        val bar = requireView().findViewById<ProgressBar>(R.id.paypalLoading)
        hide(bar)
		updateUIState()
	}

	/**
	 * A cancelled PayPal flow sends the user back to payment type with the full-amount hint turned
	 * on.
	 */
	override fun onCancel (requestCode: Int) {
		jumpToPaymentType(true)
	}

	/**
	 * Any Braintree error is handled like a cancel; the exception itself is not inspected.
	 */
	override fun onError (e: Exception?) {
		jumpToPaymentType(true)
	}

	/**
	 * Success path of the PayPal flow: the nonce is put on the label so the order call carries it.
	 */
	override fun onPaymentMethodNonceCreated (nonce: PaymentMethodNonce?) {

		// When remote config reports true, the nonce is dropped and the error path runs instead of
		// ordering.
		if (RemoteConfigService.paypalShouldFail()) {
			onError(null)
			return
		}

		if (nonce != null) {
			parcelLabel?.paypalNonce = nonce.nonce
		}

		orderParcelLabel()
	}

	private fun disableNextButton () {
		context?.let {
            requireView().findViewById<Button>(R.id.nextButton).setBackgroundColor(ContextCompat.getColor(it, R.color.button_dark_disabled))
		}
        requireView().findViewById<Button>(R.id.nextButton).isEnabled = false
	}

	private fun enableNextButton () {
		context?.let {
			// PayPal labels get the primary color and all other payment types the secondary color.
			val color = if (parcelLabel?.paymentType == PaymentType.PayPal) R.color.primary else R.color.secondary
            requireView().findViewById<Button>(R.id.nextButton).setBackgroundColor(ContextCompat.getColor(it, color))
		}
        requireView().findViewById<Button>(R.id.nextButton).isEnabled = true
	}

    /**
     * Each jump opens the matching creation step as a dialog for the same parcelId, so the user
     * can edit that part of the label from the summary.
     */
    private fun jumpToDeliveryType () {
        showDialog(DeliveryTypeFragment.instance(parcelId))
    }

    private fun jumpToParcelClass () {
        showDialog(ParcelClassFragment.instance(parcelId))
	}

    /**
     * Both parameters are used by the cancel, error and code 420 paths; a plain tap on the payment
     * row passes neither.
     */
    internal fun jumpToPaymentType (showForceFullAmountHint: Boolean = false, errorMessage: String? = null) {
        showDialog(PaymentTypeFragment.instance(parcelId, showForceFullAmountHint, errorMessage))
	}

    private fun jumpToReceiverAddress () {
        showDialog(ReceiverFragment.instance(parcelId))
	}

    private fun jumpToSenderAddress () {
        showDialog(SenderFragment.instance(parcelId))
	}

	/**
	 * Hands the loaded label, or null, to setParcelLabel, which handles the failure case.
	 */
	private fun loadParcelLabel () {
		DI.get(ParcelLabelService::class.java).loadParcelLabel(parcelId, Callback<ParcelLabel> {
			setParcelLabel(it)
		})
	}

    /**
     * Opens the business terms page in whichever app handles ACTION_VIEW for the address.
     */
    private fun onBusinessTerms () {
		val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.parcel-service.example/wps/portal/paket/Home/privatkunden/agb"))
		startActivity(intent)
	}

	/**
	 * The OK button has no listener and only closes the dialog.
	 */
	private fun onDisclaimer () {
		activity?.let {
			val builder = AlertDialog.Builder(it)
			builder.setTitle(R.string.title_disclaimer)
			builder.setMessage(R.string.disclaimer_label_text)
			builder.setPositiveButton(R.string.button_ok, null)
			builder.show()
		}
	}

	/**
	 * Reached only when the disclaimer is checked, because updateUIState disables the button
	 * otherwise.
	 */
	private fun onNext () {
		Utils.nonNull(activity)
		Utils.nonNull(application)

        if (parcelLabel?.paymentType == PaymentType.PayPal) {
			trackClick("paketschein_zusammenfassung/mit_paypal_zahlen")

			try {
				// If Braintree rejects the authorization with InvalidArgumentException, the steps
				// below are skipped, so the button stays enabled and no spinner shows.
				braintreeFragment = BraintreeFragment.newInstance(this, productionKey)

                braintreeFragment?.addListener(this)

				// The amount sent to PayPal is the string form of the parcel class price.
				val request = PayPalRequest(parcelLabel?.parcelClass?.price.toString())
				request.userAction("commit")

				PayPal.requestOneTimePayment(braintreeFragment, request)

				// The button is disabled and the spinner shown until onPause runs or a callback
				// arrives, so the payment cannot be started twice.
				disableNextButton()

                val bar = requireView().findViewById<ProgressBar>(R.id.paypalLoading)
                show(bar)

				trackEvent("paypal_zahlprozess")
			}
			catch (e : InvalidArgumentException) {
				// ignored: the PayPal flow is simply not started
			}
		}
		else {
			trackClick("paketschein_zusammenfassung/paketschein_erstellen")
			orderParcelLabel()
		}
	}

    private fun onPaymentTerms () {
		val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.parcel-service.example/agb/agb-online-payment/"))
		startActivity(intent)
	}

	/**
	 * Shared by the direct order path and the PayPal nonce path; does nothing when either the
	 * activity or the loaded label is missing.
	 */
	private fun orderParcelLabel() {

		val service = DI.get(ParcelLabelService::class.java)

        activity?.let { activity ->
            parcelLabel?.let { parcelLabel ->
            service.completeAndOrderParcelLabel(activity, parcelLabel, object : ResultOrErrorCallback<ParcelLabel, RestError<HermesValidationError>> {
                override fun onResult(label: ParcelLabel?) {

                    if (label == null) {
                        // A successful call without a label is treated as impossible and ends in
                        // an AssertionError.
                        throw AssertionError("parcel label missing")
                    }

                    // On success the creation is tracked, the label goes into parcel tracking, and
                    // the created label step opens, in that order.
                    application?.trackPageEvent("paketschein_erstellt", CaldalinUtil.parcelLabelCreated(label))

                    addLabelToTracking(label)

                    showDialog(CreatedLabelFragment.instance(parcelId))
                }

                override fun onError(error: RestError<HermesValidationError>) {

                    // The nonce is cleared and the label saved again so that a later attempt does
                    // not send the nonce from the failed order; the save result is ignored.
                    val labelValue = parcelLabel;

                    if (labelValue.paypalNonce != null) {
                        labelValue.paypalNonce = null
                        service.addOrUpdateParcelLabels(listOf(labelValue), Callback {  })
                    }

                    // Code 420 on the first API error sends the user back to payment type with the
                    // hint and the server message; any other error shows the generic failure
                    // dialog.
                    if (error.apiErrors?.firstOrNull()?.code == 420) {
                        jumpToPaymentType(true, error.apiErrors?.firstOrNull()?.message)
                    }
                    else {
                        InfoDialog.handleApiError(activity, error, getString(R.string.title_failed))
                    }
                }

            })
            }
        }
	}


	/**
	 * Tracking ids of length 10 or less are skipped, so "1234567890" adds nothing while an 11
	 * character id creates an item.
	 */
	internal fun addLabelToTracking(label: ParcelLabel) {
		val tId = label.trackingId
		if (tId == null || tId.length <= 10) {
			return
		}

		// The direction is FROM_ME only when the login service reports a signed-in user; otherwise
		// it is UNKNOWN.
		val trackingItem = TrackingItem(
			name = "${label.senderName} → ${label.receiverName}",
			jobId = label.jobNo,
			trackingId = label.trackingId,
			createdAt = Date(),
			lastModified = Date(),
            shipmentDirection = if (application?.loginService?.isSignedIn() == true) { ShipmentDirection.FROM_ME } else { ShipmentDirection.UNKNOWN }
		)

        // Booking info is keyed by the tracking id with the receiver postal code, then the item is
        // stored and its description sent with null; the outcome of that request is ignored.
        application?.trackingItemsStorageService?.storeToBookingInfo(tId, label.receiverPostalCode)
		application?.trackingService?.addOrUpdateTrackingItems(listOf(trackingItem))
		application?.trackingService?.updateDescription(null, trackingItem, object: ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {
			override fun onResult(result: Boolean?) {}
			override fun onError(error: RestError<HermesValidationError>) {}
		})
	}

    private fun setParcelLabel (label: ParcelLabel?) {

		// The page event fires before the null check, so it is sent even when loading failed.
		if (isFirstStart) {
			isFirstStart = false
            application?.trackPageEvent("paketschein_zusammenfassung", CaldalinUtil.parcelLabelReady(label))
		}

        // On a null label the user sees a fixed message and parcelLabel keeps its previous value.
        if (label == null) {
			activity?.let {
				val builder = AlertDialog.Builder(it)
				builder.setMessage("Paketschein kann nicht geladen werden. Dies sollte immer funktionieren.")
				builder.setNeutralButton(R.string.button_ok, null)
				builder.show()
			}
			return
		}

        parcelLabel = label

        Utils.nonNull(view)

        // Parcel class, sender address and receiver address must all be set; a missing one throws
        // here.
        requireView().findViewById<TextView>(R.id.typeId).text = label.parcelClass!!.id
        requireView().findViewById<TextView>(R.id.name).text = label.parcelClass!!.name
        requireView().findViewById<TextView>(R.id.description).text = label.parcelClass!!.getDescription()
        requireView().findViewById<TextView>(R.id.price).text = label.parcelClass!!.formattedPrice
                requireView().findViewById<TextView>(R.id.senderName).text = label.senderAddress!!.fullName
                requireView().findViewById<TextView>(R.id.senderStreet).text = "${label.senderAddress!!.street} ${label.senderAddress!!.streetNo}"
                requireView().findViewById<TextView>(R.id.senderPostalCodeAndCity).text = label.senderAddress!!.postalCodeAndCity
                // The sender flag is always Germany, while the receiver flag comes from the
                // label's target country.
                requireView().findViewById<TextView>(R.id.senderCountry).text = TargetCountryItem.germany.toEmojiFlagString()
                requireView().findViewById<TextView>(R.id.receiverName).text = label.receiverAddress!!.fullName
                requireView().findViewById<TextView>(R.id.receiverStreet).text = "${label.receiverAddress!!.street} ${label.receiverAddress!!.streetNo}"
                requireView().findViewById<TextView>(R.id.receiverPostalCodeAndCity).text = label.receiverAddress!!.postalCodeAndCity
                requireView().findViewById<TextView>(R.id.receiverCountry).text = TargetCountryItem.toEmojiFlagString(label.targetCountry)

		if (label.paymentType == PaymentType.PayPal) {
			requireView().findViewById<Button>(R.id.nextButton).text = getString(R.string.button_buy_label)
			// With PayPal the sender details are expanded automatically if the toggle still reads
			// "more".
			if (requireView().findViewById<TextView>(R.id.additionalSenderInfo).text == getString(R.string.button_more)) {
				toggleAdditionalSenderInfo()
			}
            requireView().findViewById<TextView>(R.id.agbText).text = getText(R.string.label_summary_agb_paypal)
		} else {
            requireView().findViewById<Button>(R.id.nextButton).text = getString(R.string.button_create_label)
            requireView().findViewById<TextView>(R.id.agbText).text = getText(R.string.label_summary_agb_cash)
		}

        // Links in the terms text are matched in order: a URL containing "datenschutz" opens the
        // privacy dialog, one containing "agb-online-payment" opens the payment conditions dialog,
        // and any other opens externally.
        requireView().findViewById<TextView>(R.id.agbText).handleUrlClicks { url ->
            Log.d("","")
            if (url.contains("datenschutz")) {
                showDialog(PrivacyDialogFragment())
            } else if (url.contains("agb-online-payment")) {
                showDialog(PaymentConditionDialogFragment())
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }

        // Runs again here because the button color depends on the payment type that was just
        // stored.
        updateUIState()
    }

    /**
     * The expanded state is held only in the toggle's text: "more" means collapsed. Both lines are
     * rebuilt from the label each time, so collapsing restores the plain address.
     */
    private fun toggleAdditionalReceiverInfo () {
        Utils.nonNull(view)

        val address = requireView().findViewById<TextView>(R.id.receiverStreet)
        val line2 = requireView().findViewById<TextView>(R.id.receiverPostalCodeAndCity)
        var line1 = "${parcelLabel!!.receiverAddress!!.street} ${parcelLabel!!.receiverAddress!!.streetNo}"
        var line2text = parcelLabel!!.receiverAddress!!.postalCodeAndCity

        val extension = parcelLabel!!.receiverAddress!!.addressExtension
        val phoneCode = parcelLabel!!.receiverAddress!!.phoneAreaCode
        val phoneNumber = parcelLabel!!.receiverAddress!!.phoneNumber
        val email = parcelLabel!!.receiverAddress!!.email

        if (requireView().findViewById<TextView>(R.id.additionalReceiverInfo).text == getString(R.string.button_more)) {
            requireView().findViewById<TextView>(R.id.additionalReceiverInfo).text = getString(R.string.button_less)
            val hasExtension = !extension.isNullOrEmpty()
            val hasPhoneNumber = !phoneNumber.isNullOrEmpty()
            val hasEmail = !email.isNullOrEmpty()

            if (hasExtension) {
                line1 = "$line1\n${extension}"
            }
            // Phone and email follow an empty line; with postal line "12345 City", phone code
            // "040", number "123" and an email, line two becomes "12345 City", a blank line, "040
            // 123", then the email.
            if (hasPhoneNumber || hasEmail) {
                line2text = "$line2text\n"

                if (hasPhoneNumber) {
                    line2text = "$line2text\n${phoneCode} ${phoneNumber}"
                }
                if (hasEmail) {
                    line2text = "$line2text\n${email}"
                }
            }
        } else {
            requireView().findViewById<TextView>(R.id.additionalReceiverInfo).text = getText(R.string.button_more)
        }

        address.text = line1
        line2.text = line2text
    }

    /**
     * Same logic as the receiver toggle, for the sender address; setParcelLabel also calls it to
     * expand details for PayPal.
     */
    private fun toggleAdditionalSenderInfo () {
        Utils.nonNull(view)

        val address = requireView().findViewById<TextView>(R.id.senderStreet)
        val line2 = requireView().findViewById<TextView>(R.id.senderPostalCodeAndCity)
        var line1 = "${parcelLabel!!.senderAddress!!.street} ${parcelLabel!!.senderAddress!!.streetNo}"
        var line2text = parcelLabel!!.senderAddress!!.postalCodeAndCity

        val extension = parcelLabel!!.senderAddress!!.addressExtension
        val phoneCode = parcelLabel!!.senderAddress!!.phoneAreaCode
        val phoneNumber = parcelLabel!!.senderAddress!!.phoneNumber
        val email = parcelLabel!!.senderAddress!!.email

        if (requireView().findViewById<TextView>(R.id.additionalSenderInfo).text == getString(R.string.button_more)) {
            requireView().findViewById<TextView>(R.id.additionalSenderInfo).text = getString(R.string.button_less)
            val hasExtension = !extension.isNullOrEmpty()
            val hasPhoneNumber = !phoneNumber.isNullOrEmpty()
            val hasEmail = !email.isNullOrEmpty()

            if (hasExtension) {
                line1 = "$line1\n${extension}"
            }
            if (hasPhoneNumber || hasEmail) {
                line2text = "$line2text\n"

                if (hasPhoneNumber) {
                    line2text = "$line2text\n${phoneCode} ${phoneNumber}"
                }
                if (hasEmail) {
                    line2text = "$line2text\n${email}"
                }
            }
        } else {
            requireView().findViewById<TextView>(R.id.additionalSenderInfo).text = getString(R.string.button_more)
        }

        address.text = line1
        line2.text = line2text
    }

	/**
	 * Used after view creation, on checkbox changes, on pause and after loading, so the button
	 * always follows the disclaimer checkbox.
	 */
	private fun updateUIState () {
        val checked = requireView().findViewById<CheckBox>(R.id.disclaimerCheckbox).isChecked
		if (checked) {
			enableNextButton()
		}
		else {
			disableNextButton()
		}
	}

	companion object {
		/**
		 * Stores the id under "id", the key onCreate reads back.
		 */
		fun instance (id: Int): SummaryFragment {
			val fragment = SummaryFragment()
			val args = Bundle()
			args.putInt("id", id)
			fragment.arguments = args
			return fragment
		}
	}
}
