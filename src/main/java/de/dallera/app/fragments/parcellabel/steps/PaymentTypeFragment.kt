/*
 * Shows the payment step of a parcel-label wizard: it loads the stored label for `parcelId` (or a
 * fresh empty one), offers Cash and PayPal as radio items, and saves the choice back through
 * `ParcelLabelService` whenever it changes. A Firestore document can turn PayPal off before the
 * list is shown. `parcelLabel` is the state every handler shares, so the lifecycle order matters:
 * `onCreate` reads the arguments, `onViewCreated` wires the listeners, validation and Firestore,
 * `onActivityCreated` starts the label load, and `onResume` builds the list. Next checks the email
 * field only for PayPal, then saves the label and opens the summary.
 */
package de.dallera.app.fragments.parcellabel.steps

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

import de.dallera.app.R
import de.dallera.app.adapters.RadioItemListAdapter
import de.dallera.app.fragments.ResultDialogFragment
import de.dallera.app.fragments.parcellabel.validation.AbstractValidationRule
import de.dallera.app.fragments.parcellabel.validation.EditTextValidator
import de.dallera.app.fragments.parcellabel.validation.EmailRule
import de.dallera.app.fragments.parcellabel.validation.MinimumLengthRule
import de.dallera.app.fragments.parcellabel.validation.RequiredRule
import de.dallera.app.fragments.parcellabel.validation.ValidationContext
import de.dallera.app.models.Address
import de.dallera.app.models.Utils
import de.dallera.app.models.parcel.ParcelClass
import de.dallera.app.models.parcel.ParcelLabel
import de.dallera.app.models.parcel.PaymentType
import de.dallera.app.models.parcel.RadioInfoItem
import de.dallera.app.services.Callback
import de.dallera.app.services.DI
import de.dallera.app.services.ParcelLabelService
import de.dallera.app.util.InfoDialog
import de.dallera.app.util.hide
import de.dallera.app.util.show
import de.dallera.app.widgets.CustomPasteEditText

class PaymentTypeFragment : ResultDialogFragment() {

    /**
     * Holds the single email validator; `setupValidation` creates it and `onNext` activates and
     * runs it.
     */
    private var validationContext: ValidationContext? = null

    /**
     * Stays -1 when the arguments carry no id; it is passed to the service and to every
     * jump-target fragment.
     */
    var parcelId = -1

    /**
     * One-shot flag read from the arguments; `onResume` clears it before showing the dialog, so
     * later resumes don't show the dialog again.
     */
    private var showError: Boolean = false

    private var errorMessage: String? = null

    /**
     * Null until the load callback sets it; `onPaymentTypeChanged` and `showOverviewScreen`
     * dereference it with `!!` and throw while it is still null.
     */
    private var parcelLabel: ParcelLabel? = null

    private var paymentAdapter: RadioItemListAdapter<PaymentType>? = null

    /**
     * Assigned in `onViewCreated`, which runs before `onResume`, where `initList` first reads it.
     */
    private lateinit var firestoreDb: FirebaseFirestore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These keys match the ones `instance()` writes.
        arguments?.apply {
            parcelId = getInt(ARGUMENT_KEY_ID, -1)
            showError = getBoolean("showError", false)
            errorMessage = getString("errorMessage")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_step_payment_type, container, false)
    }

    override fun onResume() {
        super.onResume()
        initList()
        // Refills the email field from the sender address on each resume; if the label isn't set
        // yet, the field gets null.
        requireView().findViewById<CustomPasteEditText>(R.id.email).setText(parcelLabel?.senderAddress?.email)
        if (showError) {
            showError = false
            showPaymentFailedDialog()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Utils.nonNull(context)
        super.hideTitle()

        requireView().findViewById<Button>(R.id.nextButton).setOnClickListener { onNext() }
        requireView().findViewById<View>(R.id.stepDeliveryType).setOnClickListener { jumpToDeliveryType() }
        requireView().findViewById<View>(R.id.stepParcelClass).setOnClickListener { jumpToParcelClass() }
        requireView().findViewById<View>(R.id.stepReceiverAddress).setOnClickListener { jumpToReceiverAddress() }
        requireView().findViewById<View>(R.id.stepSenderAddress).setOnClickListener { jumpToSenderAddress() }
        // Must run before any validator is used, because `setup` dereferences `validationContext`
        // with `!!`.
        setupValidation()

        firestoreDb = Firebase.firestore

        trackEvent("zahlart_waehlen")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadParcelLabel()
    }

    private fun loadParcelLabel() {
        // A null result is replaced by a label with empty addresses and class, so later
        // `senderAddress?.` chains reach a real object.
        DI.get(ParcelLabelService::class.java).loadParcelLabel(parcelId, Callback { parcelLabel: ParcelLabel? ->
            if (parcelLabel == null) {
                // no stored label: start with an empty one
                this.setParcelLabel(ParcelLabel().apply {
                    this.senderAddress = Address()
                    receiverAddress = Address()
                    this.parcelClass = ParcelClass()
                })
            } else {
                this.setParcelLabel(parcelLabel)
            }
        })
    }

    /**
     * Called by the adapter on a selection and directly after the list is built. The email info
     * box shows only for PayPal. Every change is saved at once, and the save result is ignored.
     */
    private fun onPaymentTypeChanged(
        paymentType: PaymentType?
    ) {
        if (paymentType != null) {
            when (paymentType) {
                PaymentType.PayPal -> {
                    requireView().findViewById<LinearLayout>(de.dallera.app.R.id.emailInfoContainer).show()
                }
                else -> {
                    requireView().findViewById<LinearLayout>(de.dallera.app.R.id.emailInfoContainer).hide()
                }
            }
        } else {
            requireView().findViewById<LinearLayout>(de.dallera.app.R.id.emailInfoContainer).hide()
        }
        parcelLabel?.paymentType = paymentType
        DI.get(ParcelLabelService::class.java).addOrUpdateParcelLabels(
            listOf(parcelLabel!!),
            Callback { result: Boolean? -> }
        )

        // The Next button rule depends on the payment type, so it is re-checked after every
        // change.
        updateNextButtonState()
    }

    /**
     * Runs on every resume and builds a new item list and adapter each time.
     */
    private fun initList() {
        val paymentTypes: MutableList<RadioInfoItem<PaymentType>> = ArrayList<RadioInfoItem<PaymentType>>()
        // The Cash item starts selected; a stored payment type is handed to the adapter afterward.
        RadioInfoItem<PaymentType>().apply {
            isSelected = true
            type = PaymentType.Cash
            descriptionResource = R.string.payment_type_description_cash
            infoTitleResource = R.string.payment_info_title_cash
            infoMessageResource = R.string.payment_info_message_cash
            enabledImageState = R.drawable.ic_cash_enabled
            disabledImageState = R.drawable.ic_cash_disabled
        }.also { paymentTypes.add(it) }

        RadioInfoItem<PaymentType>().apply {
            isSelected = false
            type = PaymentType.PayPal
            descriptionResource = R.string.payment_type_description_paypal
            infoTitleResource = R.string.payment_info_title_paypal
            infoMessageResource = R.string.payment_info_message_paypal
            enabledImageState = R.drawable.ic_paypal_enabled
            disabledImageState = R.drawable.ic_paypal_disabled
        }.also { paymentTypes.add(it) }

        // The spinner stays visible until the Firestore read completes, whether it succeeds or
        // fails.
        val loadingSpinner = requireView().findViewById<ProgressBar>(R.id.loadingSpinner)
        loadingSpinner.show()
        firestoreDb.collection("PayPalConfig").document("enabled").get()
            .addOnSuccessListener { snapshot ->
                val enabled = snapshot?.data?.get("prod") as? Boolean ?: true
                if(!enabled){
                    // Index 1 is the PayPal item because of the order in which the items were
                    // added above.
                    paymentTypes[1].isSelectable = enabled
                    paymentTypes[1].errorMessage = R.string.payment_error_paypal_disabled
                    // The document's optional "errorMessage" string is stored next to the resource
                    // message; a missing or non-String value gives null.
                    paymentTypes[1].errorMessageString = snapshot?.data?.get("errorMessage") as? String
                }
            }
            .addOnCompleteListener {
                // The view can be destroyed before the read returns; returning here keeps the
                // `requireView()` calls below from throwing.
                if (view == null) return@addOnCompleteListener
                paymentAdapter = RadioItemListAdapter(
                    context,
                    paymentTypes,
                    ::onPaymentTypeChanged
                )
                // Restores the stored choice and runs the change handler, which also saves the
                // label and sets the email box and the button; with no label, the adapter keeps
                // its item defaults.
                parcelLabel?.apply{
                    paymentAdapter?.setSelectedInfoItem(paymentType)
                    onPaymentTypeChanged(paymentType)
                }
                requireView().findViewById<ListView>(R.id.deliveryItemList).apply {
                    adapter = paymentAdapter
                    // Disabling transcript mode keeps the ListView from scrolling itself to the
                    // bottom when its data changes.
                    transcriptMode = ListView.TRANSCRIPT_MODE_DISABLED
                }
                loadingSpinner.hide()
            }
    }

    /**
     * Each jump opens an earlier step as a dialog for the same `parcelId`.
     */
    private fun jumpToDeliveryType() {
        showDialog(DeliveryTypeFragment.instance(parcelId))
    }

    private fun jumpToParcelClass() {
        showDialog(ParcelClassFragment.instance(parcelId))
    }

    private fun jumpToReceiverAddress() {
        showDialog(ReceiverFragment.instance(parcelId))
    }

    private fun jumpToSenderAddress() {
        showDialog(SenderFragment.instance(parcelId))
    }

    private fun setParcelLabel(parcelLabel: ParcelLabel) {
        this.parcelLabel = parcelLabel
    }

    private fun onNext() {
        trackClick("zahlart_waehlen/weiter")

        if (parcelLabel?.paymentType == PaymentType.PayPal) {
            // Validators are activated before validation so that all of their errors show at once;
            // a failed check returns and leaves the user on this step.
            validationContext?.activateAllValidators()

            if (validationContext?.validateAll() != true) {
                return
            }

            parcelLabel?.senderAddress?.apply {
                // The email is copied into the sender address only after validation passes.
                email = requireView().findViewById<CustomPasteEditText>(R.id.email).text.toString()
            }
        } else {
            // Any other type drops a stored PayPal nonce, so it isn't kept alongside a non-PayPal
            // label.
            parcelLabel?.paypalNonce = null
        }

        showOverviewScreen()
    }

    private fun setupValidation() {
        validationContext = ValidationContext()

        // Three rules in order: required, at least 5 characters, and an email format with the
        // allowed character set given as the second argument.
        requireView().findViewById<CustomPasteEditText>(R.id.email)
            .setup(requireView().findViewById(R.id.errorEmail), RequiredRule("eine E-Mail-Adresse"), MinimumLengthRule("Die E-Mail-Adresse", 5), EmailRule("Die E-Mail-Adresse", "A-Za-z0-9@!#\$%&\'*+\\-./=?^_`{|}~"))
    }


    private fun CustomPasteEditText.setup(errorText: TextInputLayout, vararg rule: AbstractValidationRule) {
        // The callback posts a smooth scroll, so it runs after the pending layout pass rather than
        // during it.
        val validator = EditTextValidator(this, errorText) {
            requireView().findViewById<android.widget.ScrollView>(R.id.scrollView).post {
                requireView().findViewById<android.widget.ScrollView>(R.id.scrollView).smoothScrollTo(0, this.bottom)
            }
        }

        rule.forEach { r -> validator.addRule(r) }

        // Losing focus trims the text and re-checks the button.
        this.onFocusChangeListener =
            View.OnFocusChangeListener { view: View, hasFocus: Boolean ->
                if (!hasFocus && view is TextView) {
                    view.text = Utils.trimToNonNull(view.text)
                    updateNextButtonState()
                }
            }

        // `validationContext` must already exist when this runs; `setupValidation` creates it
        // first.
        validationContext!!.addValidator(validator)
        // The Done action trims the text, runs `onNext` and consumes the event; any other action
        // marks the view selected and returns false, so the event isn't consumed.
        this.setOnEditorActionListener { view, action, event: KeyEvent? ->
            val changed = false
            view.text = Utils.trimToNonNull(view.text)
            updateNextButtonState()
            if (action == EditorInfo.IME_ACTION_DONE) {
                onNext()
                true
            } else {
                view.isSelected = true
                changed
            }
        }
        // Each edit re-checks the button, so clearing the email disables Next at once.
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updateNextButtonState()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { /* not needed */
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { /* not needed */
            }
        })
    }

    private fun showOverviewScreen() {
        DI.get(ParcelLabelService::class.java).addOrUpdateParcelLabels(
            listOf(parcelLabel!!),
            object : Callback<Boolean> {
                override fun accept(result: Boolean?) {
                    // Opens the summary only when the save reports true; false leaves the user
                    // here, and a null result throws on `!!`.
                    if(result!!) {
                        showDialog(SummaryFragment.instance(parcelId))
                    }
                }
            }
        )
    }

    /**
     * With PayPal, Next needs a non-blank email (for example, "   " disables it); any other type,
     * or no type, enables it.
     */
    private fun updateNextButtonState() {
        val buttonState: Boolean
        if (parcelLabel?.paymentType == PaymentType.PayPal) {
            buttonState = requireView().findViewById<CustomPasteEditText>(R.id.email).text?.isNotBlank() ?: false
            requireView().findViewById<Button>(R.id.nextButton).isEnabled = buttonState
        } else {
            requireView().findViewById<Button>(R.id.nextButton).isEnabled = true
        }

    }

    private fun showPaymentFailedDialog() {
        // Shows the message passed in the arguments, or the fixed default text when none was
        // given.
        InfoDialog.showAlertDialog(
            this.context,
            getString(R.string.title_failed),
            errorMessage ?: "Deine Zahlung sowie die Erstellung des Paketscheins war leider nicht erfolgreich. Versuche es bitte erneut oder nutze eine andere Zahlart."
        )
    }

    companion object {
        const val ARGUMENT_KEY_ID = "id"

        /**
         * Packs the id, the error flag and the message into the arguments that `onCreate` reads
         * back.
         */
        fun instance(id: Int, showError: Boolean = false, errorMessage: String? = null): PaymentTypeFragment {
            val fragment = PaymentTypeFragment()

            val arguments = Bundle()
            arguments.putInt(ARGUMENT_KEY_ID, id)
            arguments.putBoolean("showError", showError)
            arguments.putString("errorMessage", errorMessage)
            fragment.arguments = arguments

            return fragment
        }
    }
}
