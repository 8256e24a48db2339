/*
 * Collects the receiver address for one parcel label, loaded by the "id" argument, and mirrors
 * that label's receiverAddress into ten text fields. Edits are written back into the same Address
 * object before anything is saved. Per-field validators are built into a ValidationContext, and
 * the postal code and house number rules depend on whether the target country is Germany or
 * Austria. Every text change, focus loss and editor action re-runs updateNextButtonState, which
 * enables Next only when five core fields hold text. Next validates the form, saves the address
 * through AddressService, saves the label through ParcelLabelService and then opens
 * SenderFragment; addresses can also come from the address book or from pasted clipboard text
 * parsed by AddressParser.
 */
package de.dallera.app.fragments.parcellabel.steps

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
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
import de.dallera.app.fragments.ResultDialogFragment
import de.dallera.app.fragments.parcellabel.steps.substeps.AddressBookFragment
import de.dallera.app.fragments.parcellabel.validation.AbstractValidationRule
import de.dallera.app.fragments.parcellabel.validation.EditTextValidator
import de.dallera.app.fragments.parcellabel.validation.EmailRule
import de.dallera.app.fragments.parcellabel.validation.HermesPhoneNumberRule
import de.dallera.app.fragments.parcellabel.validation.HermesStreetNumberRule
import de.dallera.app.fragments.parcellabel.validation.HermesTextRule
import de.dallera.app.fragments.parcellabel.validation.MinimumLengthRule
import de.dallera.app.fragments.parcellabel.validation.RequiredRule
import de.dallera.app.fragments.parcellabel.validation.ValidationContext
import de.dallera.app.models.Address
import de.dallera.app.models.AddressParser
import de.dallera.app.models.TargetCountryItem
import de.dallera.app.models.Utils
import de.dallera.app.models.parcel.ParcelLabel
import de.dallera.app.services.AddressService
import de.dallera.app.services.Callback
import de.dallera.app.services.DI
import de.dallera.app.services.ParcelLabelService
import de.dallera.app.util.InfoDialog
import de.dallera.app.widgets.CustomPasteEditText
import de.dallera.app.widgets.tutorial.Tutorial
import de.dallera.app.widgets.tutorial.TutorialStep
import de.dallera.app.widgets.tutorial.shapes.OverlayRectangle
import de.dallera.app.widgets.tutorial.util.AnchorPoint
/**
 * Implementing PasteHandler lets every CustomPasteEditText registered in setup send its paste
 * action to handlePaste instead of a plain insert.
 */
class ReceiverFragment : ResultDialogFragment(), CustomPasteEditText.PasteHandler {
    /**
     * Changed only by toggleOptionalFields; validation reads it so that an already visible
     * optional section is never toggled closed.
     */
    private var showOptionalFields = false
    private var requiredLayout: LinearLayout? = null
    private var optionalToggleButton: TextView? = null
    private var scrollView: ScrollView? = null
    private var contactBookButton: Button? = null
    /**
     * Taken from the "id" argument in onCreate, -1 when absent; used to load the label and handed
     * to every following step fragment.
     */
    private var parcelId = 0
    /**
     * Stays null until loadParcelLabel delivers a non-null label; most methods dereference it with
     * !!, so they assume the label has already arrived.
     */
    private var parcelLabel: ParcelLabel? = null
    /**
     * After setParcelLabel this is the same object as parcelLabel.receiverAddress, so
     * updateModelFromUi edits the label's address in place; contacts and paste replace both
     * references together.
     */
    private var receiverAddress: Address? = null
    /**
     * Rebuilt by createValidationContext; each setup call adds one validator for one field.
     */
    private var validationContext: ValidationContext? = null

    // Views of fragment_create_step_receiver_address, looked up in this fragment's view.
    private val lastName: View get() = requireView().findViewById(R.id.lastName)
    /**
     * Each access runs a fresh findViewById through requireView, which throws while no view
     * exists, so these getters work only between onCreateView and the view's destruction.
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
    // ids of the input fields that are checked before the optional fields are shown
    private val optionalFieldIds = listOf(
        2131362222,
        2131361869,
        2131362460,
        2131362462,
        2131362146
    )

    /**
     * Always starts from a new, empty context, so calling this again (as setReceiverFromContacts
     * does) drops earlier validators; setup replaces the focus and editor listeners but adds one
     * more TextWatcher on each call.
     */
    private fun createValidationContext(view: View?) {
        validationContext = ValidationContext()
        // With no view the context stays empty, so later validation has no field validators added.
        if (view == null) {
            return
        }
        // Rules are added in the listed order. Last name, street, city, and in the country methods
        // house number and postal code get RequiredRule, matching the five fields
        // updateNextButtonState checks; first name, address extension, phone fields and email have
        // none.
        setup(
            view, lastName.id, errorLastName.id,
            RequiredRule("einen Namen"),
            HermesTextRule("Der Name", HermesTextRule.HERMES_LAST_NAME)
        )
        setup(
            view, street.id, errorStreet.id,
            RequiredRule("einen Straßennamen"),
            HermesTextRule(
                "Der Straßenname",
                "A-Za-z0-9äöüÄÖÜßÇéâàåçêëèïîìÅÉæÆôòûùÿáíóúñÑÁÂÀãÃðÐÊËÈıÍÎÏÓÔÒõÕþÞÚÛÙýÝ.,\\-" +" /"
            )
        )
        setup(
            view, city.id, errorCity.id,
            RequiredRule("einen Ortsnamen"),
            HermesTextRule(
                "Der Ortsname",
                "A-Za-z0-9äöüÄÖÜßÇéâàåçêëèïîìÅÉæÆôòûùÿáíóúñÑÁÂÀãÃðÐÊËÈıÍÎÏÓÔÒõÕþÞÚÛÙýÝ./, \\-"
            )
        )
        setup(
            view, firstName.id, errorFirstName.id,
            HermesTextRule(
                "Der Vorname",
                "A-Za-z0-9äöüÄÖÜßÇéâàåçêëèïîìÅÉæÆôòûùÿáíóúñÑÁÂÀãÃðÐÊËÈıÍÎÏÓÔÒõÕþÞÚÛÙýÝ./ \\-"
            )
        )
        setup(
            view, addressExtension.id, errorAddressExtension.id,
            HermesTextRule(
                "Der Adresszusatz",
                "A-Za-z0-9 !\"#\$%&'()*+,\\-./:;=?@\\[\\\\\\]\\^_`äöüÄÖÜßÇéâàåçêëèïîìÅÉæÆôòûùÿáíóúñÑÁÂÀãÃðÐÊËÈıÍÎÏÓÔÒõÕþÞÚÛÙýÝ"
            )
        )
        // Area code and number are each checked alone here; the rule that both must be given
        // together lives in validatePhoneNumber.
        setup(
            view, phoneAreaCode.id, errorPhoneAreaCode.id,
            HermesPhoneNumberRule("Die Vorwahl")
        )
        setup(
            view, phoneNumber.id, errorPhoneNumber.id,
            HermesPhoneNumberRule("Die Telefonnummer")
        )
        // Email has no RequiredRule, only a minimum length of 5 and an allowed-character rule.
        setup(
            view, email.id, errorEmail.id,
            MinimumLengthRule("Die E-Mail-Adresse", 5),
            EmailRule("Die E-Mail-Adresse", "A-Za-z0-9@!#\$%&'*+\\-./=?^_`{|}~")
        )

        // Land abhängig
        if (parcelLabel!!.targetCountry == TargetCountryItem.germany.countryCode) {
            // Postal code and house number validators are added only for Germany or Austria; for
            // any other target country these two fields get no validator.
            createValidationContextGermany(view)
        } else if (parcelLabel!!.targetCountry == TargetCountryItem.austria.countryCode) {
            createValidationContextAustria(view)
        }
    }

    /**
     * Besides the rules, this sets an InputFilter.LengthFilter of 4 on the postal code, so typing
     * stops at four characters; combined with the minimum length of 4 only four-character codes
     * can be entered.
     */
    private fun createValidationContextAustria(view: View) {
        setup(
            view, streetNo.id, errorStreetNo.id,
            RequiredRule("eine Hausnummer"),
            HermesStreetNumberRule.austria("Die Hausnummer")
        )
        (postalCode as EditText).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
        setup(
            view, postalCode.id, errorPostalCode.id,
            RequiredRule("eine Postleitzahl"),
            MinimumLengthRule("Die Postleitzahl", 4),
            HermesTextRule("Die Postleitzahl", "0-9")
        )
    }

    /**
     * Unlike the Austrian path, no LengthFilter is set on the postal code here; the minimum length
     * is 5.
     */
    private fun createValidationContextGermany(view: View) {
        setup(
            view, postalCode.id, errorPostalCode.id,
            RequiredRule("eine Postleitzahl"),
            MinimumLengthRule("Die Postleitzahl", 5),
            HermesTextRule("Die Postleitzahl", "0-9")
        )
        setup(
            view, streetNo.id, errorStreetNo.id,
            RequiredRule("eine Hausnummer"),
            HermesStreetNumberRule.germany("Die Hausnummer")
        )
    }

    /**
     * Copies the form into the model without any validation, saves the label, and opens
     * DeliveryTypeFragment only when the save reports success. It does not reassign
     * parcelLabel.receiverAddress and relies on the shared Address object.
     */
    private fun jumpToDeliveryType() {
        updateModelFromUi()
        val parcelLabelService = DI.get(ParcelLabelService::class.java)
        parcelLabelService.addOrUpdateParcelLabels(listOf(parcelLabel!!), object : Callback<Boolean> {
            override fun accept(isSuccess: Boolean?) {
                if (isSuccess!!) {
                    showDialog(DeliveryTypeFragment.instance(parcelId))
                }
            }
        })
    }

    /**
     * Same flow as jumpToDeliveryType, but the target is ParcelClassFragment.
     */
    private fun jumpToParcelClass() {
        updateModelFromUi()
        val parcelLabelService = DI.get(ParcelLabelService::class.java)
        parcelLabelService.addOrUpdateParcelLabels(listOf(parcelLabel!!), object : Callback<Boolean> {
            override fun accept(isSuccess: Boolean?) {
                if (isSuccess!!) {
                    showDialog(ParcelClassFragment.instance(parcelId))
                }
            }
        })
    }

    /**
     * The loaded label, or null, is handed to setParcelLabel, which decides between filling the
     * form and showing an alert.
     */
    private fun loadParcelLabel() {
        DI.get(ParcelLabelService::class.java).loadParcelLabel(parcelId, object : Callback<ParcelLabel> {
            override fun accept(label: ParcelLabel?) {
                setParcelLabel(label)
            }
        })
    }

    /**
     * Opens the address book dialog in receiver mode, passing this fragment along.
     */
    private fun onChoose() {
        showDialog(AddressBookFragment.instance(AddressBookFragment.Type.Receiver, this))
    }

    /**
     * Validation comes first and may expand the optional section; only when it passes is the form
     * copied into the address and saved. The label is saved afterwards, and SenderFragment opens
     * only if that save succeeds.
     */
    private fun onNext() {
        hideKeyboard()
        if (validateAllAndUpdateUi()) {
            updateModelFromUi()
            val addressService = DI.get(AddressService::class.java)
            // Assigning explicitly keeps the label pointing at the edited address even if the two
            // references had diverged.
            parcelLabel!!.receiverAddress = receiverAddress
            addressService.saveAddress(AddressService.AddressType.Receiver, parcelLabel!!.receiverAddress!!, object : Callback<Boolean> {
                override fun accept(saved: Boolean?) {
                    // The saveAddress result is not checked; the label save runs whether or not
                    // the address was saved.
                    val parcelLabelService = DI.get(ParcelLabelService::class.java)
                    parcelLabelService.addOrUpdateParcelLabels(listOf(parcelLabel!!), object : Callback<Boolean> {
                        override fun accept(isSuccess: Boolean?) {
                            if (isSuccess!!) {
                                showDialog(SenderFragment.instance(parcelId))
                            }
                        }
                    })
                }
            })
        }
    }

    /**
     * A null label shows an alert with an OK button and returns, leaving parcelLabel null and the
     * fields unchanged.
     */
    private fun setParcelLabel(parcelLabel: ParcelLabel?) {
        Utils.nonNull(activity)
        if (parcelLabel == null) {
            val builder = AlertDialog.Builder(activity!!)
            builder.setMessage("Paketschein kann nicht geladen werden. Dies sollte immer funktionieren.")
            builder.setPositiveButton(R.string.button_ok, null)
            builder.show()
            return
        }

        // The label must be stored before updateUI, which reads parcelLabel!!.targetCountry and
        // needs a non-null receiverAddress.
        this.parcelLabel = parcelLabel
        receiverAddress = parcelLabel.receiverAddress
        updateUI()
        updateNextButtonState()
    }

    /**
     * Rebuilds the validators, then adopts the contact. Example: target Austria and contact postal
     * code "12345" (length 5) shows the mismatch dialog; a 4-digit code or a German target shows
     * nothing.
     */
    private fun setReceiverFromContacts(receiverAddress: Address) {
        createValidationContext(Utils.nonNull<View>(view))
        // use selected address, but do not allow changing the country
        if (parcelLabel!!.targetCountry == TargetCountryItem.austria.countryCode) {
            if (receiverAddress.postalCode != null) {
                // mismatched country (AT expected, DE selected, and DE postal code chosen)
                if (receiverAddress.postalCode!!.length == 5) {
                    showMismatchedCountryDialog(receiverAddress)
                }
            }
        }
        // The country always comes from the address already in the form, so a contact never
        // changes the destination country; this also overwrites the Austria value set by
        // showMismatchedCountryDialog.
        receiverAddress.country = (this.receiverAddress!!.country)
        this.receiverAddress = receiverAddress
        parcelLabel!!.receiverAddress = receiverAddress
        updateUI()
        updateNextButtonState()

        // Full validation runs at once so problems in the imported address show up, and it may
        // expand the optional section.
        validateAllAndUpdateUi()
    }

    /**
     * Wires one field: a validator with its rules, trimming on focus loss and editor actions,
     * Next-button refresh on every change, and paste handling for CustomPasteEditText.
     */
    private fun setup(view: View, viewId: Int, errorId: Int, vararg rules: AbstractValidationRule) {
        val target = view.findViewById<EditText>(viewId)
        val error = view.findViewById<TextInputLayout>(errorId)
        // The callback posts the scroll, so it runs after the current message, moving to
        // target.top, the field's offset inside its parent.
        val ev = EditTextValidator(target, error) {
            scrollView?.post({ scrollView?.smoothScrollTo(0, target.top) })
        }
        for (rule in rules) {
            ev.addRule(rule)
        }
        // Trimming and the Next refresh happen only when focus is lost, not when it is gained.
        target.onFocusChangeListener = View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
            if (!hasFocus && v is TextView) {
                v.text = Utils.trimToNonNull(v.text)
                updateNextButtonState()
            }
        }
        validationContext!!.addValidator(ev)
        // Every editor action trims the text first. Done submits through onNext and consumes the
        // event; any other action marks the field selected and returns false so default handling
        // continues.
        target.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                v.text = Utils.trimToNonNull(v.text)
                updateNextButtonState()
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onNext()
                    return true
                }
                v.isSelected = true
                return false
            }
        })
        target.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Don't need anything here.
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Don't need anything here.
            }

            // Refreshing on every edit keeps the Next button in step with typing, not just with
            // focus changes.
            override fun afterTextChanged(s: Editable) {
                updateNextButtonState()
            }
        })
        // Only CustomPasteEditText fields route pastes to handlePaste; plain EditTexts keep the
        // default behavior.
        if (target is CustomPasteEditText) {
            target.setPasteHandler(this)
        }
    }

    /**
     * Shows an informational alert only; the passed address is then forced to Austria's country
     * code.
     */
    private fun showMismatchedCountryDialog(address: Address) {
        InfoDialog.showAlertDialog(context,
            getString(R.string.title_attention),
            getString(R.string.message_address_mismatched_type))
        // overwrite default country
        address.country = TargetCountryItem.austria.countryCode
    }

    /**
     * Flips the flag, the optionalFields visibility and the toggle label together, so they always
     * agree.
     */
    private fun toggleOptionalFields() {
        Utils.nonNull(view)
        val optionalRoot = requireView().findViewById<LinearLayout>(R.id.optionalFields)
        if (showOptionalFields) {
            showOptionalFields = false
            optionalRoot.visibility = View.GONE
            optionalToggleButton!!.text = getString(R.string.button_show)
        } else {
            showOptionalFields = true
            optionalRoot.visibility = View.VISIBLE
            optionalToggleButton!!.text = getString(R.string.button_hide)
        }
    }

    /**
     * Reads all ten fields and runs each through Utils.trimToNull before writing it into
     * receiverAddress, which must not be null.
     */
    private fun updateModelFromUi() {
        Utils.nonNull(view)
        val lastName = requireView().findViewById<TextView>(R.id.lastName).text.toString()
        val street = requireView().findViewById<TextView>(R.id.street).text.toString()
        val streetNo = requireView().findViewById<TextView>(R.id.streetNo).text.toString()
        val postalCode = requireView().findViewById<TextView>(R.id.postalCode).text.toString()
        val city = requireView().findViewById<TextView>(R.id.city).text.toString()
        val firstName = requireView().findViewById<TextView>(R.id.firstName).text.toString()
        val addressExtension = requireView().findViewById<TextView>(R.id.addressExtension).text.toString()
        val phoneAreaCode = requireView().findViewById<TextView>(R.id.phoneAreaCode).text.toString()
        val phoneNumber = requireView().findViewById<TextView>(R.id.phoneNumber).text.toString()
        val email = requireView().findViewById<TextView>(R.id.email).text.toString()
        receiverAddress!!.lastName = Utils.trimToNull(lastName)
        receiverAddress!!.street = Utils.trimToNull(street)
        receiverAddress!!.streetNo = Utils.trimToNull(streetNo)
        receiverAddress!!.postalCode = Utils.trimToNull(postalCode)
        receiverAddress!!.city = Utils.trimToNull(city)
        receiverAddress!!.firstName = Utils.trimToNull(firstName)
        receiverAddress!!.addressExtension = Utils.trimToNull(addressExtension)
        receiverAddress!!.phoneAreaCode = Utils.trimToNull(phoneAreaCode)
        receiverAddress!!.phoneNumber = Utils.trimToNull(phoneNumber)
        receiverAddress!!.email = Utils.trimToNull(email)
    }

    /**
     * Next is enabled only if last name, street, house number, postal code and city are all
     * non-empty. Example: all filled but city "" gives false. No trimming happens here, so a field
     * holding only spaces counts as filled.
     */
    private fun updateNextButtonState() {
        Utils.nonNull(view)
        val lastName = requireView().findViewById<CustomPasteEditText>(R.id.lastName)
        val lastNameFilled = lastName.text?.isNotEmpty() == true
        val street = requireView().findViewById<CustomPasteEditText>(R.id.street)
        val streetFilled = street.text?.isNotEmpty() == true
        val streetNo = requireView().findViewById<CustomPasteEditText>(R.id.streetNo)
        val streetNoFilled = streetNo.text?.isNotEmpty() == true
        val postalCode = requireView().findViewById<CustomPasteEditText>(R.id.postalCode)
        val postalCodeFilled = postalCode.text?.isNotEmpty() == true
        val city = requireView().findViewById<CustomPasteEditText>(R.id.city)
        val cityFilled = city.text?.isNotEmpty() == true
        val formFilled =
            lastNameFilled && streetFilled && streetNoFilled && postalCodeFilled && cityFilled
        val next = requireView().findViewById<Button>(R.id.next)
        next.isEnabled = formFilled
    }

    /**
     * Copies all ten address values into the fields, then shows a flag: Austria's for an Austrian
     * target and Germany's for every other target country.
     */
    private fun updateUI() {
        Utils.nonNull(view)
        val ra = receiverAddress!!
        requireView().findViewById<TextView>(R.id.lastName).text = ra.lastName
        requireView().findViewById<TextView>(R.id.street).text = ra.street
        requireView().findViewById<TextView>(R.id.streetNo).text = ra.streetNo
        requireView().findViewById<TextView>(R.id.postalCode).text = ra.postalCode
        requireView().findViewById<TextView>(R.id.city).text = ra.city
        requireView().findViewById<TextView>(R.id.firstName).text = ra.firstName
        requireView().findViewById<TextView>(R.id.addressExtension).text = ra.addressExtension
        requireView().findViewById<TextView>(R.id.phoneAreaCode).text = ra.phoneAreaCode
        requireView().findViewById<TextView>(R.id.phoneNumber).text = ra.phoneNumber
        requireView().findViewById<TextView>(R.id.email).text = ra.email
        if (parcelLabel!!.targetCountry == TargetCountryItem.austria.countryCode) {
            requireView().findViewById<TextView>(R.id.targetCountry).text =
                TargetCountryItem.austria.toEmojiFlagString()
        } else {
            requireView().findViewById<TextView>(R.id.targetCountry).text =
                TargetCountryItem.germany.toEmojiFlagString()
        }
    }

    /**
     * Activates and runs every validator. If that fails, the validators for the ids in
     * optionalFieldIds fail too, and the section is hidden, the section is expanded and validation
     * is run once more without changing the result. The phone pairing check runs last and can turn
     * a pass into a failure.
     */
    private fun validateAllAndUpdateUi(): Boolean {
        var allValid: Boolean
        validationContext!!.activateAllValidators()
        allValid = validationContext!!.validateAll()
        if (!allValid) {
            if (!validationContext!!.validate(optionalFieldIds) && !showOptionalFields) {
                toggleOptionalFields()

                // after UI changes try more validations, but do not reset 'allValid'
                // don't care if the following validation is ok or not
                validationContext!!.validateAll()
            }
        }

        // Vorwahl und Telefonnummer müssen zusammen angegeben werden
        if (!validatePhoneNumber()) {
            // Example: area code "030" with an empty number makes validateNumber fail, so the
            // result is false and the optional section opens to show the error.
            allValid = false
            if (!showOptionalFields) {
                toggleOptionalFields()
            }
        }
        return allValid
    }

    /**
     * Two independent checks. Area code filled and number empty marks the number; number filled
     * and area code empty marks the area code. Both empty or both filled clears both errors and
     * selections.
     */
    private fun validateNumber(
        areaCode: CustomPasteEditText,
        phone: CustomPasteEditText,
        errorAreaCode: TextInputLayout,
        errorPhone: TextInputLayout
    ): Boolean {
        var allValid = true
        val errorMessage = getString(R.string.account_error_phone_no_incomplete)

        // required combination
        if (areaCode.text.toString().isNotEmpty() && phone.text.toString().isEmpty()) {
            errorPhone.error = errorMessage
            phone.isSelected = true
            allValid = false
        } else {
            errorPhone.error = null
            phone.isSelected = false
        }
        if (areaCode.text.toString().isEmpty() && phone.text.toString().isNotEmpty()) {
            errorAreaCode.error = errorMessage
            areaCode.isSelected = true
            allValid = false
        } else {
            errorAreaCode.error = null
            areaCode.isSelected = false
        }
        return allValid
    }

    /**
     * Returns true when there is no view, so the pairing check cannot fail before the layout
     * exists.
     */
    private fun validatePhoneNumber(): Boolean {
        val view = view
        if (view != null) {
            // required combination
            val phoneAreaCode = view.findViewById<CustomPasteEditText>(R.id.phoneAreaCode)
            val phoneNumber = view.findViewById<CustomPasteEditText>(R.id.phoneNumber)
            val errorPhoneAreaCode = view.findViewById<TextInputLayout>(R.id.errorPhoneAreaCode)
            val errorPhoneNumber = view.findViewById<TextInputLayout>(R.id.errorPhoneNumber)
            if (!validateNumber(
                    phoneAreaCode,
                    phoneNumber,
                    errorPhoneAreaCode,
                    errorPhoneNumber
                )
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Returns false without an activity, clipboard, clip or text; otherwise it handles the paste
     * and returns true.
     */
    override fun handlePaste(editText: EditText): Boolean {
        if (activity == null) {
            return false
        }
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (clipboard != null) {
            // only use clipboard content if there is content
            if (!clipboard.hasPrimaryClip()) {
                return false
            }
            val content = clipboard.primaryClip
            // A non-null clip with zero items stops here; a null clip falls through, item becomes
            // null and the next check returns.
            if (content != null && content.itemCount == 0) {
                return false
            }
            val item = content?.getItemAt(0)
            if (item?.text == null) {
                return false
            }
            val text = item.text.toString()
            val parser = AddressParser()
            // A parsed address replaces the whole receiver; when parsing gives null, the raw text
            // replaces the entire content of the pasted field, not just the cursor position.
            val address = parser.parse(text)
            if (address != null) {
                // use address content
                if (parcelLabel!!.targetCountry == TargetCountryItem.austria.countryCode) {
                    if (address.postalCode != null) {
                        // mismatched country (AT expected, DE selected, and DE postal code chosen)
                        if (address.postalCode!!.length == 5) {
                            showMismatchedCountryDialog(address)
                        }
                    }
                }
                // Unlike the contact path, the country here comes from the label's target, falling
                // back to Germany's code when the label is null. Only the button state is
                // refreshed; no validators run after a paste.
                val targetCountry = parcelLabel?.targetCountry ?: TargetCountryItem.germany.countryCode
                address.country = targetCountry
                receiverAddress = address
                parcelLabel?.receiverAddress = address
                updateUI()
                updateNextButtonState()
            } else {
                // use clipboard values manually
                editText.setText(text)
            }
            return true
        }
        return false
    }

    /**
     * createValidationContext reads parcelLabel!!.targetCountry, so this order relies on the label
     * being set by the time it runs.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadParcelLabel()
        createValidationContext(view)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 47 with RESULT_OK is handled; data is then dereferenced with !!.
        if (requestCode == 47) {
            if (resultCode == Activity.RESULT_OK) {
                val receiverAddress = AddressBookFragment.getAddress(data!!)
                setReceiverFromContacts(receiverAddress)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument bundle or a missing "id" key both give -1.
        parcelId = if (arguments != null) arguments!!.getInt("id", -1) else -1
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        // Inflated with attachToRoot false; the fragment framework attaches the returned view.
        return inflater.inflate(R.layout.fragment_create_step_receiver_address, container, false)
    }


    /**
     * Wires the buttons and stores the views startTutorial needs, so the tutorial can only target
     * them after this has run.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.hideTitle()
        setTutorialEnable(true)
        scrollView = requireView().findViewById<ScrollView>(R.id.scrollViewRecAddress)
        requiredLayout = requireView().findViewById<LinearLayout>(R.id.requiredFields)
        optionalToggleButton = requireView().findViewById(R.id.toggleOptionalFields)
        optionalToggleButton!!.setOnClickListener({ toggleOptionalFields() })
        contactBookButton = requireView().findViewById<Button>(R.id.chooseFromContacts)
        contactBookButton!!.setOnClickListener { v: View? -> onChoose() }
        requireView().findViewById<View>(R.id.next)
            .setOnClickListener { v: View? -> onNext() }
        requireView().findViewById<View>(R.id.stepDeliveryType)
            .setOnClickListener { v: View? -> jumpToDeliveryType() }
        requireView().findViewById<View>(R.id.stepParcelClass)
            .setOnClickListener { v: View? -> jumpToParcelClass() }
        val email = requireView().findViewById<CustomPasteEditText>(R.id.email)
        // -1 is View.NO_ID, so the email field has no explicit next-down focus target.
        email.nextFocusDownId = -1
        trackEvent("empfaenger_eingeben")
    }

    /**
     * Builds three steps over the required fields, the optional toggle and the contacts button;
     * these views are set in onViewCreated and are null before it.
     */
    override fun startTutorial(tutorial: Tutorial) {
        val addrStep = TutorialStep(OverlayRectangle(requiredLayout).cornerRadius(5),
            "Eine in die Zwischenablage kopierte Adresse kann in jedes Feld eingefügt werden. Es wird versucht die Adresse automatisch den richtigen Feldern zuzuordnen.")
            .setInstructionAnchor(AnchorPoint.BOTTOM)

        tutorial.addStep(addrStep)
            .addStep(
                TutorialStep(OverlayRectangle(optionalToggleButton).cornerRadius(2).padding(2),
                    "Du kannst dir weitere Eingabefelder, wie den Adresszusatz ANZEIGEN lassen.")
                    .setInstructionAnchor(AnchorPoint.BOTTOM)
            )
            .addStep(
                TutorialStep(OverlayRectangle(contactBookButton).cornerRadius(2).padding(-8).paddingLeft(-3).paddingRight(-3),
                    "Die letzten 5 Adressen werden gespeichert und können wieder verwendet werden ODER importiere Adressen aus deiner Kontakte-App.")
                    .setInstructionAnchor(AnchorPoint.BOTTOM)
            )
            // The parent fragment and scroll view are set before start is called.
            tutorial.parentFragment = this
            tutorial.scrollView = scrollView
            tutorial.start()
    }

    companion object {
        /**
         * Builds the fragment with the "id" argument that onCreate reads into parcelId.
         */
        fun instance(id: Int): ReceiverFragment {
            val fragment = ReceiverFragment()
            val args = Bundle()
            args.putInt("id", id)
            fragment.arguments = args
            return fragment
        }
    }
}
