/*
 * Runs the sender-address step of the parcel-label flow. It loads a label by id and fills the
 * sender fields from that label, from the signed-in user's profile, or from the last stored sender
 * address, then validates and saves them. updateUI copies the Address model into the views and
 * updateModelFromUi copies the views back, while updateNextButtonState enables the next button
 * once the five required fields are non-empty. A ValidationContext built in
 * createValidationContext holds one validator per field, and onNext runs these plus a paired phone
 * check before saving the address and then the label. The label must have arrived from the service
 * before any handler that dereferences parcelLabel or senderAddress runs.
 */
package de.dallera.app.fragments.parcellabel.steps

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.textfield.TextInputLayout

import de.dallera.app.R
import de.dallera.app.services.Callback
import de.dallera.app.fragments.ResultDialogFragment
import de.dallera.app.fragments.parcellabel.steps.substeps.AddressBookFragment
import de.dallera.app.fragments.parcellabel.validation.AbstractValidationRule
import de.dallera.app.fragments.parcellabel.validation.EditTextValidator
import de.dallera.app.fragments.parcellabel.validation.EmailRule
import de.dallera.app.fragments.parcellabel.validation.HermesPhoneNumberRule
import de.dallera.app.fragments.parcellabel.validation.HermesStreetNumberRule
import de.dallera.app.fragments.parcellabel.validation.HermesTextRule
import de.dallera.app.fragments.parcellabel.validation.MaximumLengthRule
import de.dallera.app.fragments.parcellabel.validation.MinimumLengthRule
import de.dallera.app.fragments.parcellabel.validation.RequiredRule
import de.dallera.app.fragments.parcellabel.validation.ValidationContext
import de.dallera.app.models.Address
import de.dallera.app.models.AddressParser
import de.dallera.app.models.TargetCountryItem
import de.dallera.app.models.Utils
import de.dallera.app.models.parcel.ParcelLabel
import de.dallera.app.services.AddressService
import de.dallera.app.services.DI
import de.dallera.app.services.ParcelLabelService
import de.dallera.app.widgets.CustomPasteEditText
import de.dallera.app.widgets.tutorial.Tutorial
import de.dallera.app.widgets.tutorial.TutorialStep
import de.dallera.app.widgets.tutorial.shapes.OverlayRectangle
import de.dallera.app.widgets.tutorial.util.AnchorPoint

/**
 * Dialog step that also acts as the paste handler for its own custom edit texts.
 */
@Suppress("PropertyName")
class SenderFragment : ResultDialogFragment(), CustomPasteEditText.PasteHandler {
    /**
     * Id of the label being edited, read from the "id" argument in onCreate; it becomes -1 when
     * there are no arguments.
     */
    private var parcelId: Int = 0
    /**
     * Filled asynchronously by loadParcelLabel and null until that callback delivers a label, so
     * every handler that uses !! on it depends on the load having finished.
     */
    private var parcelLabel: ParcelLabel? = null
    /**
     * Working sender address. The load, paste and address-book paths reassign it, and
     * updateModelFromUi and useUserInformation change its fields in place.
     */
    private var senderAddress: Address? = null
    /**
     * Replaced by each createValidationContext call; setup and the validation methods dereference
     * it with !!, so it must be built first.
     */
    private var validationContext: ValidationContext? = null
    // resource ids of the optional input fields
    private val optionalFieldIds = listOf(
        2131362222,
        2131361869,
        2131362460,
        2131362462,
        2131362146,
        2131361886
    )
    /**
     * Tracks whether the optional-field section is visible. Only toggleOptionalFields flips it,
     * and validation reads it to decide whether to reveal the section.
     */
    private var showOptionalFields = false
    /**
     * Reference to the choose-from-contacts button, assigned in onViewCreated.
     */
    private var contactBookButton: Button? = null

    // Views of fragment_create_step_sender_address, looked up in this fragment's view.
    private val lastName: View get() = requireView().findViewById(R.id.lastName)
    /**
     * Each getter repeats the lookup on every access and throws through requireView when there is
     * no view, so none may be read before onCreateView or after the view is destroyed.
     */
    private val errorLastName: View get() = requireView().findViewById(R.id.errorLastName)
    private val street: View get() = requireView().findViewById(R.id.street)
    private val errorStreet: View get() = requireView().findViewById(R.id.errorStreet)
    private val streetNo: View get() = requireView().findViewById(R.id.streetNo)
    private val errorStreetNo: View get() = requireView().findViewById(R.id.errorStreetNo)
    private val postalCode: View get() = requireView().findViewById(R.id.postalCode)
    private val errorPostalCode: View get() = requireView().findViewById(R.id.errorPostalCode)
    private val city: View get() = requireView().findViewById(R.id.city)
    private val errorCity: View get() = requireView().findViewById(R.id.errorCity)
    private val firstName: View get() = requireView().findViewById(R.id.firstName)
    private val errorFirstName: View get() = requireView().findViewById(R.id.errorFirstName)
    private val addressExtension: View get() = requireView().findViewById(R.id.addressExtension)
    private val errorAddressExtension: View get() = requireView().findViewById(R.id.errorAddressExtension)
    private val phoneAreaCode: View get() = requireView().findViewById(R.id.phoneAreaCode)
    private val errorPhoneAreaCode: View get() = requireView().findViewById(R.id.errorPhoneAreaCode)
    private val phoneNumber: View get() = requireView().findViewById(R.id.phoneNumber)
    private val errorPhoneNumber: View get() = requireView().findViewById(R.id.errorPhoneNumber)
    private val email: View get() = requireView().findViewById(R.id.email)
    private val errorEmail: View get() = requireView().findViewById(R.id.errorEmail)
    private val auctionNumber: View get() = requireView().findViewById(R.id.auctionNumber)
    private val errorAuctionNumber: View get() = requireView().findViewById(R.id.errorAuctionNumber)
    private val optionalAuctionNumber: View get() = requireView().findViewById(R.id.optionalAuctionNumber)
    private val next: Button get() = requireView().findViewById(R.id.next)
    private val chooseFromContacts: Button get() = requireView().findViewById(R.id.chooseFromContacts)
    /**
     * Unlike the other getters, this one uses the nullable view, so a deferred scroll posted by a
     * validator gets null instead of throwing once the view is gone.
     */
    private val scrollView: ScrollView? get() = view?.findViewById(R.id.scrollView)
    private val stepDeliveryType: View get() = requireView().findViewById(R.id.stepDeliveryType)
    private val stepParcelClass: View get() = requireView().findViewById(R.id.stepParcelClass)
    private val stepReceiverAddress: View get() = requireView().findViewById(R.id.stepReceiverAddress)
    private val targetCountry: TextView get() = requireView().findViewById(R.id.targetCountry)
    private val toggleOptionalFields: View get() = requireView().findViewById(R.id.toggleOptionalFields)

    /**
     * Asks the service for the label with parcelId and passes the result, which may be null, to
     * setParcelLabel from the callback.
     */
    private fun loadParcelLabel() {
        val parcelLabelService = DI.get(ParcelLabelService::class.java)
        parcelLabelService.loadParcelLabel(parcelId, Callback<ParcelLabel> { parcelLabel ->
            this.setParcelLabel(parcelLabel)
        })
    }

    /**
     * Handles a loaded label. A null label shows an alert and returns, leaving parcelLabel and
     * senderAddress unset; otherwise the label and its sender address are stored and the fields
     * are filled.
     */
    private fun setParcelLabel(parcelLabel: ParcelLabel?) {
        Utils.nonNull(activity)
        Utils.nonNull(application)
        if (parcelLabel == null) {
            val builder = AlertDialog.Builder(activity!!)
            builder.setMessage("Paketschein kann nicht geladen werden. Dies sollte immer funktionieren.")
            builder.setPositiveButton(R.string.button_ok, null)
            builder.show()
            return
        }
        this.parcelLabel = parcelLabel
        senderAddress = parcelLabel.senderAddress

        Utils.nonNull(view)

        // A null or empty auction number is not written here, although updateUI later writes the
        // label's value either way.
        if (!parcelLabel.auctionNumber.isNullOrEmpty()) {
            val auctionNumberField = auctionNumber as TextView
            auctionNumberField.text = parcelLabel.auctionNumber
        }

        // isEmpty decides where the starting values come from; a non-empty address on the label is
        // shown as it is.
        if (senderAddress!!.isEmpty) {
            // On the signed-in path, useUserInformation fills the views itself, but only when a
            // profile is available.
            if (application!!.loginService.isSignedIn) {
                useUserInformation()
            } else {
                // Runs asynchronously. With an empty list, senderAddress keeps the label's empty
                // address, and the views are refreshed in both cases.
                DI.get(AddressService::class.java).loadAddresses(AddressService.AddressType.Sender, Callback<List<Address>> { addresses ->
                    if (!addresses!!.isEmpty()) {
                        // The last element of the list is used; with three stored addresses, for
                        // example, index 2 is taken.
                        senderAddress = addresses[addresses.size - 1]
                    }
                    updateUI()
                    updateNextButtonState()
                })
            }
        } else {
            updateUI()
            updateNextButtonState()
        }
    }

    /**
     * Writes every sender field plus the label's auction number into the views, so both
     * senderAddress and parcelLabel must be non-null. Each setText also fires the field's
     * TextWatcher once validators are attached.
     */
    private fun updateUI() {
        Utils.nonNull(view)
        (lastName as TextView).setText(senderAddress!!.lastName)
        (street as TextView).setText(senderAddress!!.street)
        (streetNo as TextView).setText(senderAddress!!.streetNo)
        (postalCode as TextView).setText(senderAddress!!.postalCode)
        (city as TextView).setText(senderAddress!!.city)
        (firstName as TextView).setText(senderAddress!!.firstName)
        (addressExtension as TextView).setText(senderAddress!!.addressExtension)
        (phoneAreaCode as TextView).setText(senderAddress!!.phoneAreaCode)
        (phoneNumber as TextView).setText(senderAddress!!.phoneNumber)
        (email as TextView).setText(senderAddress!!.email)
        (auctionNumber as TextView).setText(parcelLabel!!.auctionNumber)
        updateNextButtonState()
    }

    /**
     * Builds a fresh context and registers one validator per field, with rules added in the order
     * they are passed to setup. Last name, street, house number, postal code and city begin with
     * RequiredRule; the other fields have no RequiredRule.
     */
    private fun createValidationContext(view: View) {
        validationContext = ValidationContext()
        this.setup(
            view, lastName.id, errorLastName.id,
            RequiredRule("einen Namen"),
            HermesTextRule("Der Name", HermesTextRule.HERMES_LAST_NAME)
        )
        // Base set of permitted letters and digits, shared by street, city and first name; each of
        // those fields appends its own punctuation.
        val regExAllowed = "A-Za-z0-9äöüÄÖÜß" +
                "Çéâàåçêëèïîì" +
                "ÅÉæÆôòûùÿáíóúñ" +
                "ÑÁÂÀãÃðÐÊËÈı" +
                "ÍÎÏÓÔÒõÕþÞÚÛÙ" +
                "ýÝ"

        this.setup(
            view, street.id, errorStreet.id,
            RequiredRule("einen Straßennamen"),
            HermesTextRule("Der Straßenname", regExAllowed + ".,\\- /")
        )
        this.setup(
            view, streetNo.id, errorStreetNo.id,
            RequiredRule("eine Hausnummer"),
            HermesStreetNumberRule.germany("Die Hausnummer")
        )
        // The postal code needs at least five characters, limited to digits; for example, "1234"
        // is shorter than the minimum of 5.
        this.setup(
            view, postalCode.id, errorPostalCode.id,
            RequiredRule("eine Postleitzahl"),
            MinimumLengthRule("Die Postleitzahl", 5),
            HermesTextRule("Die Postleitzahl", "0-9")
        )
        this.setup(view, city.id, errorCity.id,
            RequiredRule("einen Ortsnamen"),
            HermesTextRule("Der Ortsname", regExAllowed + "./, \\-")
        )
        this.setup(view, firstName.id, errorFirstName.id,
            HermesTextRule("Der Vorname", regExAllowed + "./ \\-")
        )
        // The address extension allows a wider set that includes ASCII punctuation, written out
        // with backslash escapes inside the string.
        this.setup(view, addressExtension.id, errorAddressExtension.id,
            HermesTextRule(
                "Der Adresszusatz",
                "A-Za-z0-9" +
                        " !\"#\$%&'()*+,\\-./:;=?@\\[\\\\\\]\\^_`" +
                        "äöüÄÖÜß" +
                        "Çéâàåçêëèïîì" +
                        "ÅÉæÆôòûùÿáíóúñ" +
                        "ÑÁÂÀãÃðÐÊËÈı" +
                        "ÍÎÏÓÔÒõÕþÞÚÛÙ" +
                        "ýÝ"
            )
        )
        // Each phone field gets its own format rule. Whether area code and number are both present
        // is checked separately in validateNumber.
        this.setup(
            view, phoneAreaCode.id, errorPhoneAreaCode.id,
            HermesPhoneNumberRule("Die Vorwahl")
        )
        this.setup(
            view, phoneNumber.id, errorPhoneNumber.id,
            HermesPhoneNumberRule("Die Telefonnummer")
        )
        this.setup(
            view, email.id, errorEmail.id,
            MinimumLengthRule("Die E-Mail-Adresse", 5),
            EmailRule("Die E-Mail-Adresse", "A-Za-z0-9@!#\$%&'*+\\-./=?^_`{|}~")
        )
        // The only rule on the auction number is a maximum of 20 characters.
        this.setup(
            view, auctionNumber.id, errorAuctionNumber.id,
            MaximumLengthRule("Die Auktionsnummer", 20)
        )
    }

    /**
     * Wires one field. It builds a validator from the edit text, its TextInputLayout and the
     * rules, adds it to validationContext, and attaches listeners that trim the text and refresh
     * the next button. validationContext must already be assigned.
     */
    private fun setup(
        view: View,
        editTextId: Int,
        errorTextViewId: Int,
        vararg rules: AbstractValidationRule
    ) {
        val editText = view.findViewById<EditText>(editTextId)
        val errorTextView = view.findViewById<TextInputLayout>(errorTextViewId)

        // The trailing lambda scrolls the ScrollView to the field's top edge; posting it defers
        // the scroll to the UI thread's message queue.
        val editTextValidator = EditTextValidator(
            editText, errorTextView
        ) {
            // scrolls to the validated edit text
            scrollView?.post{
                scrollView?.smoothScrollTo(0, editText.top)
            }
        }

        for (rule in rules) {
            editTextValidator.addRule(rule)
        }

        // trims the text when the field loses focus
        editText.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus && v is TextView) {
                // Trimming on focus loss keeps surrounding spaces out of the visible text, and the
                // button state is then recomputed from the trimmed value.
                v.text = Utils.trimToNonNull(v.text)
                updateNextButtonState()
            }
        }

        validationContext!!.addValidator(editTextValidator)

        // Every editor action trims the text first. Done submits the whole step through onNext and
        // consumes the event; other actions return false, so the keyboard's default handling still
        // runs.
        editText.setOnEditorActionListener { v, actionId, _ ->
            v.text = Utils.trimToNonNull(v.text)
            updateNextButtonState()
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onNext()
                return@setOnEditorActionListener true
            }
            v.isSelected = true
            false
        }
        // Each edit recomputes the next button, so it follows the required fields keystroke by
        // keystroke.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                updateNextButtonState()
            }
        })
        // only own edit text view has pasteHandler set
        if (editText is CustomPasteEditText) {
            // Sends paste actions to handlePaste, which may replace the whole sender address.
            editText.setPasteHandler(this)
        }
    }

    /**
     * Reads all eleven fields and writes them back through trimToNull into senderAddress and the
     * label's auction number; both must be non-null.
     */
    private fun updateModelFromUi() {
        Utils.nonNull(view)

        // Each local shadows the view getter of the same name. On its own line the right side
        // still reads the property, because the local is not in scope until its declaration ends.
        val lastName = (lastName as TextView).text.toString()
        val street = (street as TextView).text.toString()
        val streetNo = (streetNo as TextView).text.toString()
        val postalCode = (postalCode as TextView).text.toString()
        val city = (city as TextView).text.toString()
        val firstName = (firstName as TextView).text.toString()
        val addressExtension = (addressExtension as TextView).text.toString()
        val phoneAreaCode = (phoneAreaCode as TextView).text.toString()
        val phoneNumber = (phoneNumber as TextView).text.toString()
        val email = (email as TextView).text.toString()
        val auctionNumber = (auctionNumber as TextView).text.toString()
        senderAddress!!.lastName = Utils.trimToNull(lastName)
        senderAddress!!.street = Utils.trimToNull(street)
        senderAddress!!.streetNo = Utils.trimToNull(streetNo)
        senderAddress!!.postalCode = Utils.trimToNull(postalCode)
        senderAddress!!.city = Utils.trimToNull(city)

        senderAddress!!.firstName = Utils.trimToNull(firstName)
        senderAddress!!.addressExtension = Utils.trimToNull(addressExtension)
        senderAddress!!.phoneAreaCode = Utils.trimToNull(phoneAreaCode)
        senderAddress!!.phoneNumber = Utils.trimToNull(phoneNumber)
        senderAddress!!.email = Utils.trimToNull(email)

        parcelLabel!!.auctionNumber = Utils.trimToNull(auctionNumber)
    }

    /**
     * Submits the step: hides the keyboard, stops if validation fails, copies the views into the
     * model, saves the sender address and then the label. The payment step opens only when the
     * label save reports success.
     */
    private fun onNext() {
        hideKeyboard()

        if (!validateAllAndUpdateUi()) {
            return
        }

        updateModelFromUi()

        // Points the label at the working address, which paste or address-book input may have
        // replaced with a new object.
        parcelLabel!!.senderAddress = senderAddress

        val addressService = DI.get(AddressService::class.java)
        // The calls are nested so that the label is written only after the address save has called
        // back.
        addressService.saveAddress(AddressService.AddressType.Sender, parcelLabel!!.senderAddress!!, Callback<Boolean> {
            val parcelLabelService = DI.get(ParcelLabelService::class.java)
            parcelLabelService.addOrUpdateParcelLabels(listOf(parcelLabel!!), Callback<Boolean> { success ->
                if (success!!) {
                    showDialog(PaymentTypeFragment.instance(parcelId))
                }
            })
        })
    }

    /**
     * Opens the address book in sender mode, passing this fragment.
     */
    private fun onChoose() {
        showDialog(AddressBookFragment.instance(AddressBookFragment.Type.Sender, this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument bundle or a missing key both give -1.
        parcelId = if (arguments != null) arguments!!.getInt("id", -1) else -1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_create_step_sender_address, container, false)

    /**
     * Wires the buttons and step shortcuts, shows the optional auction-number row and builds the
     * validators. The label is loaded later, in onActivityCreated, so the fields are filled after
     * these listeners exist.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.hideTitle()

        setTutorialEnable(true)

        toggleOptionalFields.setOnClickListener {
            toggleOptionalFields()
        }
        contactBookButton = chooseFromContacts
        contactBookButton!!.setOnClickListener {
            onChoose()
        }

        next.setOnClickListener {
            onNext()
        }

        optionalAuctionNumber.visibility = View.VISIBLE

        // jump-to-step
        stepDeliveryType.setOnClickListener {
            // Each jump first saves the current field values into the label without validating
            // them, then opens the chosen step only when the save succeeds.
            jumpToDeliveryType()
        }
        stepParcelClass.setOnClickListener {
            jumpToParcelClass()
        }
        stepReceiverAddress.setOnClickListener {
            jumpToReceiverAddress()
        }

        // Must run after the view exists, because setup looks up the fields in it.
        createValidationContext(view)

        targetCountry.text = TargetCountryItem.germany.toEmojiFlagString()


        trackEvent("absender_eingeben")
    }

    /**
     * Adds one step that highlights the required-field block, then gives the tutorial this
     * fragment and the scroll view before starting it.
     */
    override fun startTutorial(tutorial: Tutorial) {
        tutorial.addStep(
            TutorialStep(
                OverlayRectangle(view!!.findViewById<LinearLayout>(R.id.requiredFields))
                    .cornerRadius(5),
                "Die zuletzt verwendete Absenderadresse wird automatisch eingefügt bzw. " +
                    "deine Adresse aus dem dalleRa-Konto, wenn du angemeldet bist."
            ).setInstructionAnchor(AnchorPoint.BOTTOM)
        )
        tutorial.parentFragment = this
        tutorial.scrollView = scrollView
        tutorial.start()
    }

    /**
     * Unlike onNext, no validation runs here, so values are stored exactly as typed.
     */
    private fun jumpToDeliveryType() {
        updateModelFromUi()
        val parcelLabelService = DI.get(ParcelLabelService::class.java)
        parcelLabelService.addOrUpdateParcelLabels(listOf(parcelLabel!!), Callback<Boolean> { success ->
            if (success!!) {
                showDialog(DeliveryTypeFragment.instance(parcelId))
            }
        })
    }

    /**
     * Same save-then-open pattern as jumpToDeliveryType, targeting the parcel class step.
     */
    private fun jumpToParcelClass() {
        updateModelFromUi()
        val parcelLabelService = DI.get(ParcelLabelService::class.java)
        parcelLabelService.addOrUpdateParcelLabels(listOf(parcelLabel!!), Callback<Boolean> { success ->
            if (success!!) {
                showDialog(ParcelClassFragment.instance(parcelId))
            }
        })
    }

    /**
     * Same save-then-open pattern as jumpToDeliveryType, targeting the receiver step.
     */
    private fun jumpToReceiverAddress() {
        updateModelFromUi()
        val parcelLabelService = DI.get(ParcelLabelService::class.java)
        parcelLabelService.addOrUpdateParcelLabels(listOf(parcelLabel!!), Callback<Boolean> { success ->
            if (success!!) {
                showDialog(ReceiverFragment.instance(parcelId))
            }
        })
    }

    /**
     * Runs every validator with errors turned on. If the result fails while an optional field is
     * invalid and the section is hidden, the section is revealed and validation runs again so its
     * errors show. The phone pair is checked afterwards on its own; for example, an empty area
     * code with number 1234567 returns false and reveals the section even when every rule passes.
     */
    private fun validateAllAndUpdateUi(): Boolean {
        validationContext!!.activateAllValidators()
        var valid = validationContext!!.validateAll()
        if (!valid) {
            if (!validationContext!!.validate(optionalFieldIds) && !showOptionalFields) {
                toggleOptionalFields()
                validationContext!!.validateAll() // rerun after toggle fields (to show errors)
            }
        }
        val validPhone = validatePhoneNumber()
        if (!validPhone) {
            valid = false
            if (!showOptionalFields) {
                toggleOptionalFields()
            }
        }
        return valid
    }

    /**
     * Flips the section's visibility and the button label between show and hide; the new flag is
     * the last value of the chosen if branch.
     */
    private fun toggleOptionalFields() {
        Utils.nonNull(view)
        val button = view!!.findViewById<TextView>(R.id.toggleOptionalFields)
        val optionalFields = view!!.findViewById<LinearLayout>(R.id.optionalFields)

        showOptionalFields = if (showOptionalFields) {
            optionalFields.visibility = View.GONE
            button.text = getString(R.string.button_show)

            false
        } else {
            optionalFields.visibility = View.VISIBLE
            button.text = getString(R.string.button_hide)

            true
        }
    }

    /**
     * Enables next only when all five required fields are non-empty. It checks presence, not the
     * rules, so an enabled button can still lead to validation errors in onNext.
     */
    private fun updateNextButtonState() {
        Utils.nonNull(view)

        val lastName = (lastName as TextView).text
        val street = (street as TextView).text
        val streetNo = (streetNo as TextView).text
        val postalCode = (postalCode as TextView).text
        val city = (city as TextView).text


        val valid = (
            lastName.isNotEmpty() &&
            street.isNotEmpty() &&
            streetNo.isNotEmpty() &&
            postalCode.isNotEmpty() &&
            city.isNotEmpty()
            )


        val nextButton = next
        nextButton.isEnabled = valid
    }

    /**
     * Requires area code and number to be both filled or both empty, and each side is checked
     * separately so the error lands on the missing half. Area 089 with an empty number marks the
     * number; an empty area with 1234567 marks the area code; otherwise both errors are cleared
     * and true is returned.
     */
    private fun validateNumber(editTextArea: CustomPasteEditText, editTextNumber: CustomPasteEditText, viewArea: TextInputLayout, viewNumber: TextInputLayout): Boolean {
        val phoneNoIncomplete = getString(R.string.account_error_phone_no_incomplete)
        var isValid = true
        if (editTextArea.text.toString().isNotEmpty() && editTextNumber.text.toString().isEmpty()) {
            viewNumber.error = phoneNoIncomplete
            isValid = false
            editTextNumber.isSelected = true
        } else {
            viewNumber.error = null
            editTextNumber.isSelected = false
        }
        if (editTextArea.text.toString().isEmpty() && editTextNumber.text.toString().isNotEmpty()) {
            viewArea.error = phoneNoIncomplete
            isValid = false
            editTextArea.isSelected = true
        } else {
            viewArea.error = null
            editTextArea.isSelected = false
        }
        return isValid
    }

    /**
     * Looks up the phone views as CustomPasteEditText and delegates to validateNumber; with no
     * view it returns true.
     */
    private fun validatePhoneNumber(): Boolean {
        if (view != null) {
            var isValid = true

            var prePhone = view!!.findViewById<CustomPasteEditText>(R.id.phoneAreaCode)
            var phone = view!!.findViewById<CustomPasteEditText>(R.id.phoneNumber)
            var prePhoneError = view!!.findViewById<TextInputLayout>(R.id.errorPhoneAreaCode)
            var phoneError = view!!.findViewById<TextInputLayout>(R.id.errorPhoneNumber)
            if (!validateNumber(prePhone, phone, prePhoneError, phoneError)) {
                isValid = false
            }

            return isValid
        }
        return true
    }

    /**
     * Rebuilds the validators, replaces the sender address and the label's reference to it,
     * refreshes the views, and validates at once so problems show immediately.
     */
    private fun setAddressFromContacts(address: Address?) {
        createValidationContext(Utils.nonNull<View>(view))
        senderAddress = address
        parcelLabel!!.senderAddress = senderAddress
        updateUI()
        updateNextButtonState()
        validateAllAndUpdateUi() // validate directly to show validation results
    }

    /**
     * Copies the signed-in profile, trimmed, into the existing senderAddress. Nothing happens when
     * the user is not signed in or has no profile.
     */
    private fun useUserInformation() {
        Utils.nonNull(application)
        val loginService = application!!.loginService
        val userProfile = loginService.userProfile
        if (loginService.isSignedIn && userProfile != null) {
            var lastName = userProfile.lastname
            var street = userProfile.street
            var streetNo = userProfile.streetNo
            var postalCode = userProfile.postalCode
            var city = userProfile.city
            var firstName = userProfile.firstname
            var addressExtension = userProfile.addressExtension
            var phoneAreaCode: String? = null
            var phoneNumber: String? = null
            // Together these checks copy the phone pair only when both parts are present. With the
            // area code set and the number null, or with the area code null, both stay null.
            if (userProfile.areaCodePhoneNo != null && userProfile.phoneNo != null) {
                phoneAreaCode = userProfile.areaCodePhoneNo
            }
            if (userProfile.areaCodePhoneNo != null) {
                phoneNumber = userProfile.phoneNo
            }
            var email = userProfile.email
            senderAddress!!.lastName = Utils.trimToNull(lastName)
            senderAddress!!.street = Utils.trimToNull(street)
            senderAddress!!.streetNo = Utils.trimToNull(streetNo)
            senderAddress!!.postalCode = Utils.trimToNull(postalCode)
            senderAddress!!.city = Utils.trimToNull(city)
            senderAddress!!.firstName = Utils.trimToNull(firstName)
            senderAddress!!.addressExtension = Utils.trimToNull(addressExtension)
            senderAddress!!.phoneAreaCode = Utils.trimToNull(phoneAreaCode)
            senderAddress!!.phoneNumber = Utils.trimToNull(phoneNumber)
            senderAddress!!.email = Utils.trimToNull(email)
            updateUI()
            updateNextButtonState()
        }
    }

    /**
     * Parses the first clipboard item as an address. A parsed address replaces the sender with its
     * country set to Germany, while unparseable text goes into the field being pasted into. The
     * paste counts as handled in every case, including an empty clipboard, where nothing changes.
     */
    override fun handlePaste(editText: EditText): Boolean {
        val clipboard =
            activity?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            val clip: ClipData? = clipboard.primaryClip
            if (clip != null && clip.itemCount > 0) {
                val item = clip.getItemAt(0)
                val text = item.text.toString()
                val addressParser = AddressParser()
                val address = addressParser.parse(text)
                if (address != null) {
                    address.country = TargetCountryItem.germany.countryCode
                    // This replaces the sender object wholesale, and the parcel label is pointed
                    // at the new one right away.
                    senderAddress = address
                    parcelLabel?.senderAddress = senderAddress
                    updateUI()
                    updateNextButtonState()
                } else {
                    // setText replaces the field's whole content instead of inserting at the
                    // cursor.
                    editText.setText(text)
                }
            }
        }
        return true // return true means that it is handled here
    }

    /**
     * Loading starts here, after onViewCreated has built the validators, so the callback's field
     * updates reach a prepared view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadParcelLabel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 47 with RESULT_OK is handled; other results are ignored here.
        if (requestCode == 47 && resultCode == Activity.RESULT_OK) {
            val address = AddressBookFragment.getAddress(data!!)
            setAddressFromContacts(address)
        }
    }

    companion object {
        /**
         * Builds the fragment and stores the label id under the "id" key that onCreate reads.
         */
        fun instance(id: Int): SenderFragment {
            val fragment = SenderFragment()

            // Supply id input as an argument.
            val args = Bundle()
            args.putInt("id", id)
            fragment.arguments = args

            return fragment
        }
    }
}
