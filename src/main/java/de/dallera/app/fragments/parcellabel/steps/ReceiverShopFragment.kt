/*
 * Runs the receiver step of a parcel label whose parcel goes to a parcel shop. It loads the label
 * by the id in its arguments, shows the receiver's names and email in editable fields, and shows
 * the chosen shop as read-only text. The address book, the map finder and clipboard paste each
 * change receiverAddress and then redraw through updateUI. onNext validates the fields and
 * requires a shop, then writes the fields back, saves the address, stores the label and only then
 * opens the sender step.
 */
package de.dallera.app.fragments.parcellabel.steps

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import de.dallera.app.fragments.parcellabel.steps.substeps.Shop2ShopWrapperFragment
import de.dallera.app.fragments.parcellabel.validation.AbstractValidationRule
import de.dallera.app.fragments.parcellabel.validation.EditTextValidator
import de.dallera.app.fragments.parcellabel.validation.EmailRule
import de.dallera.app.fragments.parcellabel.validation.HermesTextRule
import de.dallera.app.fragments.parcellabel.validation.MinimumLengthRule
import de.dallera.app.fragments.parcellabel.validation.RequiredRule
import de.dallera.app.fragments.parcellabel.validation.ValidationContext
import de.dallera.app.models.Address
import de.dallera.app.models.AddressParser
import de.dallera.app.models.ShopsItem
import de.dallera.app.models.Utils
import de.dallera.app.models.parcel.ParcelLabel
import de.dallera.app.services.AddressService
import de.dallera.app.services.Callback
import de.dallera.app.services.DI
import de.dallera.app.services.ParcelLabelService
import de.dallera.app.util.InfoDialog
import de.dallera.app.widgets.CustomPasteEditText

import java.util.Collections
import java.util.Objects
import java.util.regex.Pattern

/**
 * Also acts as the paste handler for every CustomPasteEditText that setup wires up, so pasted text
 * goes through handlePaste.
 */
class ReceiverShopFragment : ResultDialogFragment(), CustomPasteEditText.PasteHandler {

    /**
     * Stays -1 unless onCreate finds an "id" argument, which instance() always sets.
     */
    internal var parcelId = -1
    internal var parcelLabel: ParcelLabel? = null
    private var contactBookButton: Button? = null
    private var nextButton: Button? = null
    private var shopMapButton: Button? = null
    private var requiredLayout: LinearLayout? = null
    /**
     * Ids passed to ValidationContext.validate inside validateAllAndUpdateUi; they do not change
     * that method's return value.
     */
    private val optionalFieldIds = listOf(R.id.firstName, R.id.email, R.id.phoneAreaCode, R.id.phoneNumber, R.id.paketshopId)
    private var showOptionalFields: Boolean = false

    private var validationContext: ValidationContext? = null
    /**
     * After setParcelLabel this points to the same object as parcelLabel.receiverAddress, so
     * changes made through either reference show in both until one of them is reassigned.
     */
    private var receiverAddress: Address? = null

    /**
     * Builds a fresh context each time, so calling it again replaces the validators and reattaches
     * listeners on the same fields. Last name and email carry a RequiredRule, but first name only
     * has a character rule.
     */
    private fun createValidationContext(baseView: View) {
        validationContext = ValidationContext()

        setup(baseView, R.id.lastName, R.id.errorLastName,
                RequiredRule("einen Namen"),
                HermesTextRule("Der Name", HermesTextRule.HERMES_LAST_NAME)
        )
        setup(baseView, R.id.email, R.id.errorEmail,
                RequiredRule("eine E-Mail-Adresse"),
                MinimumLengthRule("Die E-Mail-Adresse", 5),
                EmailRule("Die E-Mail-Adresse", "A-Za-z0-9@!#\$%&'*+\\-./=?^_`{|}~")
        )
        setup(baseView, R.id.firstName, R.id.errorFirstName,
                HermesTextRule("Der Vorname", "A-Za-z0-9äöüÄÖÜßÇéâàåçêëèïîìÅÉæÆôòûùÿáíóúñÑÁÂÀãÃðÐÊËÈ" +
                        "ıÍÎÏÓÔÒõÕþÞÚÛÙýÝ./ \\-")
        )
    }

    /**
     * A shopId of -1 means no shop is chosen yet; the !! throws if the label has not finished
     * loading.
     */
    private val hasPaketShop: Boolean
        get() = parcelLabel!!.shopId != -1

    /**
     * Writes the fields into the model and stores the label first, so the edits survive the jump;
     * navigation happens only when the store reports success, and a failure leaves the user on
     * this step.
     */
    private fun jumpToDeliveryType() {
        updateModelFromUi()
        val parcelLabelService = DI.get(ParcelLabelService::class.java)
        parcelLabelService.addOrUpdateParcelLabels(Collections.singletonList(parcelLabel!!),
                Callback { success ->
                    if (success) {
                        showDialog(DeliveryTypeFragment.instance(parcelId))
                    }
                })
    }

    private fun jumpToParcelClass() {
        updateModelFromUi()
        val parcelLabelService = DI.get(ParcelLabelService::class.java)
        parcelLabelService.addOrUpdateParcelLabels(Collections.singletonList(parcelLabel!!),
                Callback { success ->
                    if (success) {
                        showDialog(ParcelClassFragment.instance(parcelId))
                    }
                })
    }

    /**
     * Asynchronous: the label and receiverAddress stay null until the callback runs
     * setParcelLabel, and button handlers that use !! depend on that having happened.
     */
    private fun loadParcelLabel() {
        val parcelLabelService = DI.get(ParcelLabelService::class.java)
        parcelLabelService.loadParcelLabel(parcelId, Callback { parcelLabel -> this@ReceiverShopFragment.setParcelLabel(parcelLabel) })
    }

    private fun nonEmpty(s: String?): String {
        // Only null and the empty string become "-"; a string of spaces is returned unchanged.
        return if (s == null || s.isEmpty()) "-" else s
    }

    private fun onChooseFromContacts() {
        showDialog(AddressBookFragment.instance(AddressBookFragment.Type.Receiver, this))
    }

    private fun onChooseFromMap() {
        // Copies the typed names into receiverAddress first, because the finder result later
        // updates that same object and updateUI redraws every field from it.
        updateModelFromUi()

        val shop2ShopWrapperFragment = Shop2ShopWrapperFragment.instance(this)
        // The finder gets the current full address as a starting point only when the label already
        // has one.
        if (parcelLabel!!.receiverAddress != null) {
            shop2ShopWrapperFragment.setInitialAddress(parcelLabel!!.receiverAddress!!.fullAddress)
        }
        showDialog(shop2ShopWrapperFragment)
    }

    private fun onNext() {
        hideKeyboard()

        // Field errors are checked before the shop, so a form with both problems first reports the
        // red fields.
        if (!validateAllAndUpdateUi()) {
            InfoDialog.showAlertDialog(getContext(), "Unvollständig", "Fülle alle rot markierten Felder aus!")
            return
        }
        if (!hasPaketShop) {
            InfoDialog.showActionDialog(getContext(), "Unvollständig", "Wähle einen PaketShop über die Karte aus!", null, "KARTE ÖFFNEN", DialogInterface.OnClickListener { dialog, which -> this@ReceiverShopFragment.onChooseFromMap() })
            return
        }

        updateModelFromUi()
        // receiverAddress is set on the label here after the UI values are written into it.
        parcelLabel!!.receiverAddress = receiverAddress

        val addressService = DI.get(AddressService::class.java)
        // requireNonNull throws if no receiver address exists at this point. The label is stored
        // inside the save callback whatever value saved holds, so the sender step opens only after
        // both calls have returned.
        addressService.saveAddress(AddressService.AddressType.Receiver, Objects.requireNonNull<Address>(parcelLabel!!.receiverAddress), Callback { saved ->
            val parcelLabelService = DI.get(ParcelLabelService::class.java)
            parcelLabelService.addOrUpdateParcelLabels(Collections.singletonList(parcelLabel!!), Callback { success ->
                if (success) {
                    showDialog(SenderFragment.instance(parcelId))
                }
            })
        })
    }

    /**
     * A null label shows an alert and leaves parcelLabel and receiverAddress untouched.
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
        this.parcelLabel = parcelLabel
        // The fields are filled from receiverAddress.
        receiverAddress = parcelLabel.receiverAddress
        updateUI()
    }

    /**
     * Replaces receiverAddress with the contact's object. The label's address changes with it, but
     * the label's shopId does not. Validating right away marks any field the contact left invalid.
     */
    private fun setReceiverFromContacts(receiverAddress: Address) {
        val baseView = Utils.nonNull<View>(view)

        createValidationContext(baseView)

        this.receiverAddress = receiverAddress
        parcelLabel!!.receiverAddress = receiverAddress
        updateAndValidate()
    }

    /**
     * Overwrites only the location parts of receiverAddress and keeps the names and email. The
     * shop's name goes into addressExtension, which updateUI shows as the shop name.
     */
    private fun setShopAddressFromFinder(item: ShopsItem) {
        val baseView = Utils.nonNull<View>(view)

        createValidationContext(baseView)

        receiverAddress!!.addressExtension = item.name

        receiverAddress!!.city = item.city
        receiverAddress!!.postalCode = item.zipCode
        val street = item.street
        var streetName: String? = null
        var streetNumber: String? = null
        if (street != null) {
            // Splits at the first digit. For example, "Hauptstraße 12a" gives the name
            // "Hauptstraße" and the number "12a", while "Straße des 17. Juni 5" gives "Straße des"
            // and "17. Juni 5". A street with no digit leaves the number null.
            val matcher = Pattern.compile("\\d").matcher(street)

            if (matcher.find()) {
                val streetStart = street.substring(0, matcher.start()).trim { it <= ' ' }
                streetName = streetStart
                streetNumber = street.substring(matcher.start()).trim { it <= ' ' }
            } else {
                streetName = street.trim { it <= ' ' }
            }
        }
        receiverAddress!!.street = streetName
        receiverAddress!!.streetNo = streetNumber
        parcelLabel!!.receiverAddress = receiverAddress
        parcelLabel!!.shopId = item.shopId
        updateUI()
    }

    /**
     * Links one EditText to the TextInputLayout that shows its errors, adds the rules in the given
     * order, and registers the validator with the current validationContext, so
     * createValidationContext must set that context first.
     */
    private fun setup(view: View, editTextId: Int, layoutId: Int, vararg rules: AbstractValidationRule) {
        val editText = view.findViewById<EditText>(editTextId)
        val textInputLayout = view.findViewById<TextInputLayout>(layoutId)


        // The callback posts the scroll so that it runs after the pending layout pass. It then
        // looks the ScrollView up again and scrolls so that the field's top is at the top of the
        // view.
        val validator = EditTextValidator(editText, textInputLayout, {
            val scrollView = getView()!!.findViewById<ScrollView>(R.id.scrollView)
            if (scrollView != null) {
                scrollView.post {
                    val innerScrollView = getView()!!.findViewById<ScrollView>(R.id.scrollView)
                    if (innerScrollView != null) {
                        innerScrollView.smoothScrollTo(0, editText.top)
                    }
                }
            }
        })
        for (rule in rules) {
            validator.addRule(rule)
        }
        // Trims the text when the field loses focus, so stray spaces do not reach validation or
        // the model.
        editText.onFocusChangeListener = View.OnFocusChangeListener { view1, hasFocus ->
            if (!hasFocus && view1 is TextView) {
                val v1 = view1 as TextView
                v1.text = Utils.trimToNonNull(v1.text)
            }
        }
        validationContext!!.addValidator(validator)
        // Returning false lets the keyboard action carry on as usual, for example moving focus to
        // the next field, after the text is trimmed.
        editText.setOnEditorActionListener { view1, actionId, keyEvent ->
            view1.text = Utils.trimToNonNull(view1.text)
            view1.isSelected = true
            false
        }

        if (editText is CustomPasteEditText) {
            editText.setPasteHandler(this)
        }
    }

    private fun updateAndValidate() {
        updateUI()
        validateAllAndUpdateUi()
    }

    /**
     * Reads the text as shown and stores it trimmed. trimToNull turns blank input into null rather
     * than an empty string.
     */
    private fun updateModelFromUi() {
        Utils.nonNull(view)

        val lastName = (view!!.findViewById<View>(R.id.lastName) as TextView).text.toString()
        val email = (view!!.findViewById<View>(R.id.email) as TextView).text.toString()
        val firstName = (view!!.findViewById<View>(R.id.firstName) as TextView).text.toString()

        receiverAddress!!.lastName = Utils.trimToNull(lastName)
        receiverAddress!!.firstName = Utils.trimToNull(firstName)
        receiverAddress!!.phoneAreaCode = Utils.trimToNull(null)
        receiverAddress!!.phoneNumber = Utils.trimToNull(null)
        receiverAddress!!.email = Utils.trimToNull(email)
    }

    /**
     * Redraws every field from receiverAddress. Calling it with no loaded label, or no receiver
     * address, throws because of the !! operators.
     */
    private fun updateUI() {
        Utils.nonNull(view)

        (view!!.findViewById<View>(R.id.lastName) as TextView).setText(receiverAddress!!.lastName)
        (view!!.findViewById<View>(R.id.email) as TextView).setText(receiverAddress!!.email)
        (view!!.findViewById<View>(R.id.firstName) as TextView).setText(receiverAddress!!.firstName)
        (view!!.findViewById<View>(R.id.phoneAreaCode) as TextView).setText(receiverAddress!!.phoneAreaCode)
        (view!!.findViewById<View>(R.id.phoneNumber) as TextView).setText(receiverAddress!!.phoneNumber)

        val shopId: String
        val shopName: String
        val shopCity: String
        val shopStreet: String
        val shopPostalCode: String

        // With no shop chosen, every shop line shows "-", even if receiverAddress still holds
        // address parts from a contact.
        if (parcelLabel!!.shopId == -1) {
            shopId = "-"
            shopName = "-"
            shopCity = "-"
            shopStreet = "-"
            shopPostalCode = "-"
        } else {
            // Appending "" produces the id as text, for example 4711 becomes "4711".
            shopId = parcelLabel!!.shopId.toString() + ""
            shopName = nonEmpty(receiverAddress!!.addressExtension)
            shopStreet = nonEmpty(receiverAddress!!.streetAndNumber)
            shopCity = nonEmpty(receiverAddress!!.city)
            shopPostalCode = nonEmpty(receiverAddress!!.postalCode)
        }
        (view!!.findViewById<View>(R.id.paketshopName) as TextView).text = shopName
        (view!!.findViewById<View>(R.id.paketshopStreetAndNumber) as TextView).text = shopStreet
        (view!!.findViewById<View>(R.id.paketshopCity) as TextView).text = shopCity
        (view!!.findViewById<View>(R.id.paketshopPostalCode) as TextView).text = shopPostalCode
        (view!!.findViewById<View>(R.id.paketshopId) as TextView).text = shopId
    }

    /**
     * Activates every validator so that errors show even on untouched fields. The result is that
     * of the first validateAll, and the later calls only affect what is displayed.
     */
    private fun validateAllAndUpdateUi(): Boolean {
        val c = validationContext

        c!!.activateAllValidators()
        val validate = c.validateAll()
        if (!validate) {
            if (!c.validate(optionalFieldIds)) {
                if (!showOptionalFields) {
                    c.validateAll()
                }
            }
        }
        return validate
    }

    override fun handlePaste(editText: EditText): Boolean {
        // Returns true on every path, which reports the paste as handled even when the clipboard
        // is missing or empty.
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return true
        if (!clipboard.hasPrimaryClip()) {
            return true
        }
        val clip = clipboard.primaryClip
        if (clip != null) {
            if (clip.itemCount > 0) {
                val item = clip.getItemAt(0)
                val clipboardText = item.text.toString()
                val addressParser = AddressParser()
                // If the first clip item parses as an address, it replaces the whole
                // receiverAddress and is shown in every field. Otherwise the raw text replaces the
                // content of the field that received the paste.
                val address = addressParser.parse(clipboardText)

                if (address != null) {
                    receiverAddress = address
                    parcelLabel?.receiverAddress = address
                    updateUI()
                } else {
                    editText.setText(clipboardText)
                }
            }
        }

        return true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadParcelLabel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request code and RESULT_OK together choose the branch. The first branch reads an
        // address through AddressBookFragment.getAddress, and the second reads a shop through
        // Shop2ShopWrapperFragment.getShopItem. A cancelled result is ignored, and data is assumed
        // non-null when the result is OK.
        if (requestCode == 47 && resultCode == Activity.RESULT_OK) {
            val address = AddressBookFragment.getAddress(data!!)
            setReceiverFromContacts(address)
        } else if (requestCode == 574095 && resultCode == Activity.RESULT_OK) {
            val shopItem = Shop2ShopWrapperFragment.getShopItem(data!!)
            setShopAddressFromFinder(shopItem)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the id that instance() stored, and falls back to -1 when the fragment was created
        // without arguments.
        parcelId = if (arguments != null) arguments!!.getInt("id", -1) else -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_step_receiver_shop_address, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        super.hideTitle()

        // disable the tutorial
        setTutorialEnable(false)

        // Each view lookup runs after the view has been inflated, and the step buttons allow
        // jumping back, storing the current label first.
        requiredLayout = getView()!!.findViewById<View>(R.id.requiredFields) as LinearLayout?
        contactBookButton = getView()!!.findViewById<View>(R.id.chooseFromContacts) as Button
        contactBookButton!!.setOnClickListener { v -> onChooseFromContacts() }
        nextButton = getView()!!.findViewById<View>(R.id.next) as Button
        nextButton!!.setOnClickListener { v -> onNext() }

        shopMapButton = getView()!!.findViewById<View>(R.id.choosePaketshop) as Button
        shopMapButton!!.setOnClickListener { onChooseFromMap() }

        getView()!!.findViewById<View>(R.id.stepDeliveryType).setOnClickListener { jumpToDeliveryType() }
        getView()!!.findViewById<View>(R.id.stepParcelClass).setOnClickListener { jumpToParcelClass() }

        // Runs here because setup needs the inflated fields; the fields are filled later, when
        // loadParcelLabel's callback calls updateUI.
        createValidationContext(view)

        trackEvent("empfaenger_shop_eingeben")
    }

    companion object {

        /**
         * The id stored under "id" here is the one onCreate reads back into parcelId.
         */
        fun instance(id: Int): ReceiverShopFragment {
            val f = ReceiverShopFragment()
            val arguments = Bundle()
            arguments.putInt("id", id)
            f.arguments = arguments

            return f
        }
    }
}
