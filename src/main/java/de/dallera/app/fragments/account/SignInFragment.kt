/*
 * Shows a username and password form, checks that both are filled in, and sends them to the
 * application's login service. onViewCreated wires the three buttons, looks up the two fields,
 * then builds a ValidationContext and registers one EditTextValidator per field through setup.
 * Sign-in starts from the button or the keyboard's done action, validates every field and only
 * then calls validateUser. validateUser keeps its Task so that a new attempt or detaching cancels
 * the old one. Registration and reset go through the LoginFragmentCallbacks set from outside.
 */
package de.dallera.app.fragments.account

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout

import de.dallera.app.HermesBaseActivity
import de.dallera.app.R
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.fragments.parcellabel.validation.AbstractValidationRule
import de.dallera.app.fragments.parcellabel.validation.EditTextValidator
import de.dallera.app.fragments.parcellabel.validation.RequiredRule
import de.dallera.app.fragments.parcellabel.validation.ValidationContext
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.account.LoginRequest
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog
import de.dallera.app.widgets.CustomPasteEditText

class SignInFragment : TitleFragment() {
    private var username: EditText? = null
    private var password: EditText? = null
    /**
     * Must be set through setControllerCallback before the registration or reset buttons are
     * tapped, since both handlers dereference it with !!.
     */
    private var controllerCallback: LoginFragmentCallbacks? = null
    /**
     * The running login request, cancelled before a new one starts and again when the fragment
     * detaches.
     */
    private var loginTask: Task? = null

    /**
     * Created in createValidationContext before setup runs, because setup adds each validator to
     * it.
     */
    private var validationContext: ValidationContext? = null

    /**
     * A getter, so every access builds a new listener; it is given to the activation dialog's
     * action button and opens the activation page.
     */
    private val retryActivationLinkListener: DialogInterface.OnClickListener
        get() = DialogInterface.OnClickListener { _, _ -> openActivationInBrowser() }

    fun setControllerCallback(controllerCallback: LoginFragmentCallbacks) {
        this.controllerCallback = controllerCallback
    }

    private fun onRegistration() {
        controllerCallback!!.openRegistrationFragment()
    }

    private fun onResetLogin() {
        controllerCallback!!.openResetLoginFragment()
    }

    /**
     * No request starts while any rule fails; in that case the user gets one alert for all missing
     * input.
     */
    private fun onSignIn() {
        if (validateAllAndUpdateUi()) {
            validateUser()
        } else {
            InfoDialog.showAlertDialog(activity, getString(R.string.login_failure), getString(R.string.login_missing_input))
        }
    }

    private fun openActivationInBrowser() {
        val url = getString(R.string.url_account_activation)

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    /**
     * Binds one field to its TextInputLayout, adds the given rules to a new validator, registers
     * it in validationContext, and installs the trim-on-blur and editor-action handlers.
     */
    private fun setup(view: View, editId: Int, errorId: Int, vararg rules: AbstractValidationRule) {
        val edit = view.findViewById<EditText>(editId) as EditText
        val error = view.findViewById<TextInputLayout>(errorId)

        val validator = EditTextValidator(edit, error)
        for (rule in rules) {
            validator.addRule(rule)
        }

        edit.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // Leaving any field other than the password trims it, so " user " becomes "user";
                // the password keeps its spaces as typed.
                if (v is TextView && v !== requireView().findViewById<View>(R.id.passWord)) {
                    (v as TextView).text = Utils.trimToNonNull(v.text)
                }
            }
        }

        validationContext!!.addValidator(validator)

        // Any editor action trims the same way before it is handled, so the username is already
        // trimmed when sign-in runs.
        edit.setOnEditorActionListener { v, actionId, _ ->
            if (v !== requireView().findViewById<View>(R.id.passWord)) {
                v.text = Utils.trimToNonNull(v.text)
            }

            // Only the done action signs in; returning true consumes it.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onSignIn()
                return@setOnEditorActionListener true
            }

            // Other actions mark the field selected and return false, leaving the action to the
            // default handling.
            v.isSelected = true
            false
        }
    }

    private fun validateAllAndUpdateUi(): Boolean {
        validationContext!!.activateAllValidators()

        return validationContext!!.validateAll()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, b: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_sign_in, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        loginTask?.cancel()
    }

    override fun onResume() {
        super.onResume()

        Utils.nonNull(application)

        // Runs on every resume, so the username field is overwritten with the last known username
        // each time the fragment comes back.
        username!!.setText(application!!.loginService.lastKnownUsername)
    }

    override fun onStart() {
        super.onStart()
        trackPage("login")
    }

    override fun onViewCreated(view: View, savedState: Bundle?) {
        super.onViewCreated(view, savedState)
        setTitle(getString(R.string.menu_title_login))

        requireView().findViewById<Button>(R.id.btnForgotLogin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hideKeyboard()
                onResetLogin()
            }
        })

        this.requireView().findViewById<Button>(R.id.btnRegistration).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                trackClick(getString(R.string.caldalin_click_login_register))
                hideKeyboard()
                onRegistration()
            }
        })
        requireView().findViewById<Button>(R.id.btnSignIn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                trackClick(getString(R.string.caldalin_click_login_sign_in))
                hideKeyboard()
                onSignIn()
            }
        })

        // The fields are looked up before the validators are built, and both steps need the
        // inflated view.
        createViewComponents()
        createValidationContext(view)
    }

    private fun validateUser() {
        Utils.nonNull(application)
        loginTask?.cancel()
        // Strips every character up to and including space from both ends, so tabs and control
        // characters go as well; the password below is sent unchanged.
        val userName = username!!.text.toString().trim { it <= ' ' }
        val password = requireView().findViewById<CustomPasteEditText>(R.id.passWord)
        val passWord = password.text.toString()

        val request = LoginRequest(userName, passWord)

        loginTask = application!!.loginService.doLogin(activity, request, object : ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {
            override fun onError(error: RestError<HermesValidationError>) {
                // A 403 whose first API error has code 202 gets a dialog with a button that opens
                // the activation page; an empty or missing error list falls through to the generic
                // handler.
                if (error.httpStatus == 403 && error.apiErrors?.firstOrNull()?.code == 202) {
                    // special case: the user didn't activate their account after the registration.
                    InfoDialog.showActionDialog(context, getString(R.string.login_failure), getString(R.string.login_failure_activation), null, getString(R.string.login_failure_activation_request_btn), retryActivationLinkListener)
                } else {
                    InfoDialog.handleApiError(activity, error, getString(R.string.login_failure))
                }
            }

            override fun onResult(ok: Boolean?) {
                hideKeyboard()

                // activity is null once the fragment is detached, and then nothing more happens
                // after the keyboard is hidden.
                val acitivity = activity as HermesBaseActivity?

                if (acitivity != null) {
                    acitivity!!.openSidebarOnLogin()
                }
            }
        })
    }

    private fun createViewComponents() {
        username = requireView().findViewById<EditText>(R.id.userName) as EditText
        password = requireView().findViewById<EditText>(R.id.passWord) as EditText
    }

    private fun createValidationContext(view: View) {
        validationContext = ValidationContext()

        // Each RequiredRule gets a German phrase naming the missing input, first for the username,
        // then for the password.
        setup(view, requireView().findViewById<EditText>(R.id.userName).id, requireView().findViewById<TextInputLayout>(R.id.errorUserName).id, RequiredRule("einen Benutzernamen"))

        setup(view, requireView().findViewById<EditText>(R.id.passWord).id,
                requireView().findViewById<TextInputLayout>(R.id.errorPassword).id, RequiredRule("ein Passwort"))
    }
}
