/*
 * Builds the account registration screen: it collects address, e-mail, username and password
 * input, validates each field and sends a UserProfile to AccountService. onViewCreated wires the
 * screen in sequence, and setup() registers one EditTextValidator per field in a shared
 * ValidationContext and attaches trimming and keyboard-action handlers. Registration starts from
 * the save button or from the Done action of any validated field except the repeat-password one.
 * It runs only when validateAllAndUpdateUi accepts every validator plus the password comparison.
 * Success shows a confirmation dialog and hands control back through LoginFragmentCallbacks to the
 * login screen, and errors go to InfoDialog.
 */
package de.dallera.app.fragments.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.textfield.TextInputLayout

import de.dallera.app.R
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.fragments.parcellabel.validation.AbstractValidationRule
import de.dallera.app.fragments.parcellabel.validation.EditTextValidator
import de.dallera.app.fragments.parcellabel.validation.EmailRule
import de.dallera.app.fragments.parcellabel.validation.HermesStreetNumberRule
import de.dallera.app.fragments.parcellabel.validation.HermesTextRule
import de.dallera.app.fragments.parcellabel.validation.MinimumLengthRule
import de.dallera.app.fragments.parcellabel.validation.RequiredNumberRule
import de.dallera.app.fragments.parcellabel.validation.RequiredRule
import de.dallera.app.fragments.parcellabel.validation.ValidationContext
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.account.UserProfile
import de.dallera.app.services.AccountService
import de.dallera.app.services.DI
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog
import de.dallera.app.widgets.CustomPasteEditText

class RegistrationFragment : TitleFragment() {
    /**
     * Optional; when null, a successful registration still shows its dialog but does not switch
     * screens.
     */
    private var controllerCallback: LoginFragmentCallbacks? = null
    /**
     * Replaced by the Task returned from doRegistration; it starts as a fresh Task so onDetach has
     * something to cancel even if no registration was ever sent.
     */
    private var registerTask = Task()

    /**
     * Assigned in onViewCreated, which runs before onActivityCreated dereferences it with !!.
     */
    private var titleView: TextView? = null
    /**
     * Created in createValidationContext; setup and validateAllAndUpdateUi both dereference it
     * with !!, so it must exist before either runs.
     */
    private var validationContext: ValidationContext? = null
    /**
     * Kept so setup can recognise the password fields by reference and leave them untrimmed;
     * password1 is also the scroll target when the passwords do not match.
     */
    private var password1: EditText? = null
    private var password2: EditText? = null
    /**
     * Used only by the repeat-password Done handler to scroll back to the first password field.
     */
    private var scrollView: ScrollView? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only tablet mode shows the in-layout title; in other modes it stays as inflated.
        if (isTabletMode) {
            titleView!!.text = getString(R.string.registration_fragment_title)
            titleView!!.visibility = View.VISIBLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflates without attaching; every widget lookup happens later through requireView.
        return inflater.inflate(R.layout.fragment_registration, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        // Cancels any registration still in flight once the fragment leaves its activity.
        registerTask.cancel()
    }

    override fun onStart() {
        super.onStart()

        // Page tracking is skipped while no application is available.
        if (application != null) {
            trackPage("registration")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setTitle(getString(R.string.registration_fragment_title))
        // Password fields must be known before setup() decides which fields get the trimming listener
        password1 = requireView().findViewById(R.id.regPassword1)
        password2 = requireView().findViewById(R.id.regPassword2)
        // setViewActions installs the comparison focus listeners on both password fields, and
        // setup later skips those fields, so these listeners are not overwritten.
        setViewActions()
        setViewComponentsVisibility(view)
        createValidationContext(view)
        titleView = requireView().findViewById(R.id.title)
        scrollView = requireView().findViewById(R.id.regScrollview)
    }

    fun setControllerCallback(controllerCallback: LoginFragmentCallbacks?) {
        this.controllerCallback = controllerCallback
    }


    /**
     * Validation runs first, and only a full pass builds the profile and calls the service;
     * otherwise a generic missing-input dialog appears and the server is not contacted.
     */
    private fun onRegister() {
        Utils.nonNull(application)

        if (validateAllAndUpdateUi()) {
            val userProfile = createUserProfile()

            // The returned Task is stored so that onDetach can cancel it.
            registerTask = DI.get(AccountService::class.java)
                    .doRegistration(activity, userProfile, object : ResultOrErrorCallback<String, RestError<HermesValidationError>> {
                        override fun onResult(result: String?) {
                            // The e-mail address that was sent fills the placeholder in the
                            // success text.
                            val message = String.format(getText(R.string.registration_success_text).toString(), userProfile.email)
                            InfoDialog.showAlertDialog(activity, getString(R.string.registration_success_title), message)

                            // Navigation follows the dialog; with no controller attached, the user
                            // stays on this screen.
                            controllerCallback?.openLoginFragment()
                        }

                        override fun onError(error: RestError<HermesValidationError>) {
                            // Server-side validation errors are presented by InfoDialog under the
                            // registration error title.
                            InfoDialog.handleApiError(activity, error, getString(R.string.title_error_registration))
                        }
                    })

        } else {
            InfoDialog.showAlertDialog(activity, getString(R.string.title_error_registration), getString(R.string.registration_message_missing_input))
        }
    }

    /**
     * Copies the raw widget contents into a new UserProfile without validating or trimming again,
     * so the values are exactly what the fields hold when registration runs. Only the first
     * password field is sent; the repeat field only feeds validateComparePassword. The salutation
     * is the spinner's selected item, which depends on the adapter set in
     * setViewComponentsVisibility.
     */
    private fun createUserProfile(): UserProfile {
        val userProfile = UserProfile()
        userProfile.salutation = (requireView().findViewById<View>(R.id.personTitle) as Spinner).selectedItem.toString()
        userProfile.lastname = (requireView().findViewById<View>(R.id.regLastName) as CustomPasteEditText).text.toString()
        userProfile.firstname = (requireView().findViewById<View>(R.id.regFirstName) as CustomPasteEditText).text.toString()
        userProfile.street = (requireView().findViewById<View>(R.id.regStreet) as CustomPasteEditText).text.toString()
        userProfile.streetNo = (requireView().findViewById<View>(R.id.regStreetNo) as CustomPasteEditText).text.toString()
        userProfile.postalCode = (requireView().findViewById<View>(R.id.regPostalCode) as CustomPasteEditText).text.toString()
        userProfile.city = (requireView().findViewById<View>(R.id.regCity) as CustomPasteEditText).text.toString()
        userProfile.email = (requireView().findViewById<View>(R.id.regEmail) as CustomPasteEditText).text.toString()
        userProfile.username = (requireView().findViewById<View>(R.id.regUserName) as CustomPasteEditText).text.toString()
        userProfile.password = (requireView().findViewById<View>(R.id.regPassword1) as CustomPasteEditText).text.toString()
        // The four checkbox states map one to one onto the profile's consent flags.
        userProfile.isNewsletterAcceptedEmail = (requireView().findViewById<View>(R.id.newsletterEmailCheckbox) as CheckBox).isChecked
        userProfile.isNewsletterAcceptedLetter = (requireView().findViewById<View>(R.id.newsletterLetterCheckbox) as CheckBox).isChecked
        userProfile.isDeliveryForecastPerEmail = (requireView().findViewById<View>(R.id.emailPushCheckbox) as CheckBox).isChecked
        userProfile.isNewsletterAcceptedPhone = (requireView().findViewById<View>(R.id.newsletterPhoneCheckbox) as CheckBox).isChecked
        return userProfile
    }


    /**
     * Wires one input field: it builds an EditTextValidator from the EditText and its
     * TextInputLayout, adds the rules in the given order, registers the validator with
     * validationContext and installs focus and keyboard-action handling. A null viewFinder returns
     * before anything is registered, so that field is then absent from validation entirely.
     */
    private fun setup(viewFinder: View?, editTextId: Int, errorTextViewId: Int, vararg rules: AbstractValidationRule) {
        if (viewFinder == null) return

        val editText = viewFinder.findViewById<EditText>(editTextId)
        val errorTextView = viewFinder.findViewById<TextInputLayout>(errorTextViewId)
        val validator = EditTextValidator(editText, errorTextView)

        for (rule in rules) {
            validator.addRule(rule)
        }

        // Compares by reference against the fields cached in onViewCreated; the password fields
        // keep their comparison focus listener from setViewActions instead of being trimmed.
        if (editText !== password1 && editText !== password2) {
            editText.onFocusChangeListener = RegistrationFocusListener
        }

        validationContext!!.addValidator(validator)
        // Non-password fields are trimmed on every editor action, not just on Done. Done submits
        // the form and consumes the event. Any other action marks the view selected and returns
        // false, so the system still performs it, for example moving to the next field.
        editText.setOnEditorActionListener { v, actionId, event ->
            if (v !== password1 && v !== password2) {
                v.text = Utils.trimToNonNull(v.text)
            }

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onRegister()
                return@setOnEditorActionListener true
            }

            v.isSelected = true
            return@setOnEditorActionListener false
        }

        // The repeat-password field closes the keyboard and checks both passwords instead of registering
        if (editTextId == (requireView().findViewById<View>(R.id.regPassword2) as CustomPasteEditText).id) {
            // Replaces the general editor listener set just above, so Done on the repeat-password
            // field closes the keyboard and compares the passwords but never calls onRegister.
            editText.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard()
                    v.isSelected = false
                    val layout = requireView().findViewById<LinearLayout>(R.id.rootView)
                    layout.requestFocus()

                    // Stops without comparing once the fragment's view is gone.
                    view ?: return@setOnEditorActionListener false
                    // validateComparePassword returns false for a mismatch and also when either
                    // field is empty, so an empty first password with "abc" in the repeat field
                    // also scrolls back to password1.
                    val passwordsEqual = validateComparePassword()
                    if (!passwordsEqual) {
                        TitleFragment.scrollToView(scrollView!!, password1!!)
                    }
                    return@setOnEditorActionListener true
                }

                // Other actions keep their default behaviour, as in the general listener.
                v.isSelected = true
                return@setOnEditorActionListener false
            }
        }
    }

    /**
     * Activates every validator, then evaluates them together with the password comparison.
     * validateComparePassword runs even after validateAll fails, so the match label is refreshed
     * on each attempt. Example: all fields valid but passwords "secret123" and "secret124" gives
     * false.
     */
    private fun validateAllAndUpdateUi(): Boolean {
        validationContext!!.activateAllValidators()
        var errorValidation = !validationContext!!.validateAll()
        if (!validateComparePassword()) errorValidation = true
        return !errorValidation
    }

    private fun createValidationContext(viewFinder: View?) {
        // A new context replaces any earlier one, so each view creation starts with an empty set
        // of validators.
        validationContext = ValidationContext()

        // Only the last name uses this predefined HermesTextRule constant; the other fields pass
        // explicit character lists.
        val textValidator = HermesTextRule.HERMES_LAST_NAME

        setup(viewFinder, (requireView().findViewById<View>(R.id.regLastName) as CustomPasteEditText).id, (requireView().findViewById<View>(R.id.errorRegLastName) as TextInputLayout).id,
                RequiredRule("einen Namen"), HermesTextRule("Der Name", textValidator))

        // Shared by street and city, each of which appends its own punctuation; in the Kotlin
        // literals below, "\\-" yields a backslash before the hyphen.
        val fullCharacters = "A-Za-z0-9äöüÄÖÜßÇéâàåçêëèïîìÅÉæÆôòûùÿáíóúñÑÁÂÀãÃðÐÊËÈıÍÎÏÓÔÒõÕþÞÚÛÙýÝ"

        setup(viewFinder, (requireView().findViewById<View>(R.id.regStreet) as CustomPasteEditText).id, (requireView().findViewById<View>(R.id.errorRegStreet) as TextInputLayout).id,
                RequiredRule("eine Straße"), HermesTextRule("Die Straße", "$fullCharacters.,\\- /"))

        setup(viewFinder, (requireView().findViewById<View>(R.id.regStreetNo) as CustomPasteEditText).id, (requireView().findViewById<View>(R.id.errorRegStreetNo) as TextInputLayout).id,
                RequiredRule("eine Hausnummer"), HermesStreetNumberRule.germany("Die Hausnummer"))

        // The postal code needs at least five characters and is restricted to the "0-9" character
        // list.
        setup(viewFinder, (requireView().findViewById<View>(R.id.regPostalCode) as CustomPasteEditText).id, (requireView().findViewById<View>(R.id.errorRegPostalCode) as TextInputLayout).id,
                RequiredRule("eine PLZ"), MinimumLengthRule("Die PLZ", 5), HermesTextRule("Die PLZ", "0-9"))

        setup(viewFinder, (requireView().findViewById<View>(R.id.regCity) as CustomPasteEditText).id, (requireView().findViewById<View>(R.id.errorRegCity) as TextInputLayout).id,
                RequiredRule("eine Stadt"), HermesTextRule("Die Stadt", "$fullCharacters./, \\-"))

        // In this literal "$%" is not a string template, because '%' cannot start a Kotlin
        // identifier, so the dollar sign stays in the allowed list.
        setup(viewFinder, (requireView().findViewById<View>(R.id.regEmail) as CustomPasteEditText).id, (requireView().findViewById<View>(R.id.errorRegEmail) as TextInputLayout).id,
                RequiredRule("eine E-Mail-Adresse"), EmailRule("Die E-Mail-Adresse", "A-Za-z0-9@!#$%&'*+\\-./=?^_`{|}~"))

        // Usernames need at least three characters.
        setup(viewFinder, (requireView().findViewById<View>(R.id.regUserName) as CustomPasteEditText).id, (requireView().findViewById<View>(R.id.errorRegUserName) as TextInputLayout).id,
                RequiredRule("einen Benutzernamen"), MinimumLengthRule("Der Benutzername", 3), HermesTextRule("Der Benutzername", "A-Za-z0-9äöüÄÖÜß.@\\-_"))

        // The first password needs at least eight characters and must also pass
        // RequiredNumberRule.
        setup(viewFinder, (requireView().findViewById<View>(R.id.regPassword1) as CustomPasteEditText).id, (requireView().findViewById<View>(R.id.errorRegPassword1) as TextInputLayout).id,
                RequiredRule("ein Passwort"), MinimumLengthRule("Das Passwort", 8), HermesTextRule("Das Passwort", "A-Za-z0-9 !\"#$%&'()*+,\\-./:;=?@\\[\\\\\\]\\^_`äöüÄÖÜß"),
                RequiredNumberRule("Das Passwort", 1))

        // The repeat field has no length or number rule; it has to equal password1 through
        // validateComparePassword, which passed those rules.
        setup(viewFinder, (requireView().findViewById<View>(R.id.regPassword2) as CustomPasteEditText).id, (requireView().findViewById<View>(R.id.errorRegPassword2) as TextInputLayout).id,
                RequiredRule("das Passwort erneut"), HermesTextRule("Das Passwort", "A-Za-z0-9 !\"#$%&'()*+,\\-./:;=?@\\[\\\\\\]\\^_`äöüÄÖÜß"))
    }

    /**
     * Gaining or losing focus on either password field reruns the comparison, so the match label
     * follows the user between the two fields.
     */
    private fun setViewActions() {
        (requireView().findViewById<View>(R.id.saveBtn) as Button).setOnClickListener {
            // Tracking happens before validation, so every tap is counted whether or not
            // registration is sent.
            trackClick(getString(R.string.caldalin_click_registration_register))
            hideKeyboard()
            onRegister()
        }

        (requireView().findViewById<View>(R.id.regPassword2) as CustomPasteEditText).onFocusChangeListener = View.OnFocusChangeListener { _, _ -> validateComparePassword() }
        (requireView().findViewById<View>(R.id.regPassword1) as CustomPasteEditText).onFocusChangeListener = View.OnFocusChangeListener { _, _ -> validateComparePassword() }

        (requireView().findViewById<View>(R.id.infoUsername) as Button).setOnClickListener { InfoDialog.showAlertDialog(activity, getString(R.string.title_hint), getString(R.string.account_message_username)) }
        (requireView().findViewById<View>(R.id.infoPassword) as Button).setOnClickListener { InfoDialog.showAlertDialog(activity, getString(R.string.title_hint), getString(R.string.account_message_password)) }

        // Turns off the swipe-to-refresh container so the pull gesture does nothing on this
        // screen.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshProfile).isEnabled = false
    }

    /**
     * Returns one of three outcomes. Equal and non-empty shows the success text in green and
     * returns true. Different with both fields filled shows the failure text in red and returns
     * false. Any other case, where one or both fields are empty, hides the label and returns
     * false. For example, "" and "" are equal but still give false with the label hidden.
     */
    private fun validateComparePassword(): Boolean {
        // These local strings shadow the password1 and password2 EditText fields inside this
        // method.
        val password1 = (requireView().findViewById<View>(R.id.regPassword1) as CustomPasteEditText).text.toString()
        val password2 = (requireView().findViewById<View>(R.id.regPassword2) as CustomPasteEditText).text.toString()
        val errorLabel = requireView().findViewById<TextView>(R.id.errorRegPasswordValidation)
        val equal = password1 == password2

        if (equal && password1.isNotEmpty()) {
            errorLabel.setText(R.string.account_message_password_valid)

            // The colour is applied only while a context is attached; the text and visibility
            // change regardless.
            val context = context
            if (context != null) {
                errorLabel.setTextColor(ContextCompat.getColor(context, R.color.success))
            }
            errorLabel.visibility = View.VISIBLE

            return true
        } else {
            if (password1 != password2 && password1.isNotEmpty() && password2.isNotEmpty()) {
                errorLabel.setText(R.string.account_message_password_invalid)

                val context = context
                if (context != null) {
                    errorLabel.setTextColor(ContextCompat.getColor(context, R.color.failure))
                }
                errorLabel.visibility = View.VISIBLE

                return false
            } else {
                errorLabel.visibility = View.GONE

                return false
            }
        }
    }

    /**
     * Adapts the inflated layout for registration. It fills the salutation spinner and hides the
     * account id, the first-name and address-extension error layouts, the birthday and phone rows
     * and the delete button. It also relabels the save button and fixes the country field to
     * Germany with editing disabled. Forward focus from city goes straight to email.
     */
    private fun setViewComponentsVisibility(viewFinder: View) {
        val adapter = ArrayAdapter.createFromResource(viewFinder.context, R.array.salutations, R.layout.spinner_item_salutation)
        (requireView().findViewById<View>(R.id.personTitle) as Spinner).adapter = adapter
        (requireView().findViewById<View>(R.id.accountId) as TextView).visibility = View.GONE
        (requireView().findViewById<View>(R.id.regCity) as CustomPasteEditText).nextFocusForwardId = (requireView().findViewById<View>(R.id.regEmail) as CustomPasteEditText).id
        (requireView().findViewById<View>(R.id.errorRegFirstName) as TextInputLayout).visibility = View.GONE
        (requireView().findViewById<View>(R.id.errorRegAddressExtension) as TextInputLayout).visibility = View.GONE
        (requireView().findViewById<View>(R.id.regBirthdayLayout) as LinearLayout).visibility = View.GONE
        (requireView().findViewById<View>(R.id.regPhoneLayout) as LinearLayout).visibility = View.GONE
        (requireView().findViewById<View>(R.id.regMobilephoneLayout) as LinearLayout).visibility = View.GONE
        (requireView().findViewById<View>(R.id.saveBtn) as Button).setText(R.string.button_registration)
        (requireView().findViewById<View>(R.id.deleteBtn) as Button).visibility = View.GONE
        (requireView().findViewById<View>(R.id.regCountry) as CustomPasteEditText).setText(R.string.label_germany)
        (requireView().findViewById<View>(R.id.regCountry) as CustomPasteEditText).isEnabled = false
    }
}
