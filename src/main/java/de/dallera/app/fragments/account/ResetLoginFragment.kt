/*
 * Provides two independent forms. One requests a username by e-mail; the other resets the password
 * from a username and an e-mail. Each form has its own ValidationContext filled by setup in
 * onViewCreated. A button click hides the keyboard and validates only that form. If the form
 * passes, the request goes to AccountService obtained from DI, after cancelling the previous Task
 * of the same kind. A true result shows a success dialog and an error goes to
 * InfoDialog.handleApiError. Both tasks are cancelled in onDetach.
 */
package de.dallera.app.fragments.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout

import de.dallera.app.R
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.fragments.parcellabel.validation.AbstractValidationRule
import de.dallera.app.fragments.parcellabel.validation.EditTextValidator
import de.dallera.app.fragments.parcellabel.validation.EmailRule
import de.dallera.app.fragments.parcellabel.validation.RequiredRule
import de.dallera.app.fragments.parcellabel.validation.ValidationContext
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.account.ResetPasswordRequest
import de.dallera.app.models.gson.account.UsernameRequest
import de.dallera.app.services.AccountService
import de.dallera.app.services.DI
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog
import de.dallera.app.widgets.CustomPasteEditText

class ResetLoginFragment : TitleFragment() {
    /**
     * Two contexts, so validating one form never marks errors on the other form's fields; the
     * password context holds the username and e-mail-for-password validators, and this one holds
     * the e-mail-for-username validator.
     */
    private var validationUserName: ValidationContext? = null
    private var validationPassword: ValidationContext? = null

    /**
     * Each request cancels and replaces its Task, so only the most recent request of each kind is
     * pending and cancelled on detach.
     */
    private var nameTask = Task()
    /**
     * Created eagerly, so cancel works in onDetach and in the handlers even before any request was
     * sent.
     */
    private var passwordTask = Task()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.fragment_login_reset, container, false)
    }

    /**
     * Both pending requests are cancelled once the fragment leaves its activity; their callbacks
     * call getString, which needs an attached fragment.
     */
    override fun onDetach() {
        super.onDetach()

        nameTask.cancel()
        passwordTask.cancel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setTitle(getString(R.string.login_forgotten_title))

        // The click handlers read the validation contexts only when clicked, so creating the
        // contexts after registering the listeners below is fine.
        requireView().findViewById<Button>(R.id.newPasswordBtn).setOnClickListener {
            hideKeyboard()
            onNewPassword()
        }

        requireView().findViewById<Button>(R.id.getUsernameBtn).setOnClickListener {
            hideKeyboard()
            onGetUsername()
        }

        createValidationContext(Utils.nonNull(requireView()))
    }

    /**
     * Both contexts are replaced on each call, so a recreated view gets fresh validators bound to
     * its new EditTexts rather than the old ones.
     */
    private fun createValidationContext(view: View) {
        validationPassword = ValidationContext()
        validationUserName = ValidationContext()

        // The username field of the password form has only a required rule.
        setup(
            validationPassword!!,
            view,
            requireView().findViewById<CustomPasteEditText>(R.id.username).id,
            requireView().findViewById<TextInputLayout>(R.id.errorUsernamePassword).id,
            RequiredRule("einen Benutzernamen")
        )

        // Rules are added in the order given: required first, then the e-mail format rule with its
        // allowed characters.
        setup(
            validationPassword!!,
            view,
            requireView().findViewById<CustomPasteEditText>(R.id.emailForPassword).id,
            requireView().findViewById<TextInputLayout>(R.id.errorEmailForPassword).id,
            RequiredRule("eine E-Mail-Adresse"),
            EmailRule("Die E-Mail-Adresse", "A-Za-z0-9@!#\$%&'*+\\-./=?^_`{|}~")
        )

        // Same rules as the password form's e-mail field, but registered in the username context.
        setup(
            validationUserName!!,
            view,
            requireView().findViewById<CustomPasteEditText>(R.id.emailForUsername).id,
            requireView().findViewById<TextInputLayout>(R.id.errorEmailUsername).id,
            RequiredRule("eine E-Mail-Adresse"),
            EmailRule("Die E-Mail-Adresse", "A-Za-z0-9@!#\$%&'*+\\-./=?^_`{|}~")
        )
    }

    /**
     * The e-mail is read only after validation passes, taking the field's text at click time.
     */
    private fun onGetUsername() {
        if (validateAllAndUpdateUi(validationUserName!!)) {
            val email = requireView().findViewById<CustomPasteEditText>(R.id.emailForUsername).text.toString()

            val request = UsernameRequest(email)

            nameTask.cancel()
            nameTask = DI
                .get(AccountService::class.java)
                .sendUsername(
                    activity,
                    request,
                    object : ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {
                        override fun onError(error: RestError<HermesValidationError>) {
                            InfoDialog.handleApiError(activity, error)
                        }

                        // Only an explicit true shows the success dialog; false or null shows
                        // nothing.
                        override fun onResult(b: Boolean?) {
                            if (b == true) {
                                InfoDialog.showAlertDialog(
                                    activity,
                                    getString(R.string.title_success),
                                    getString(R.string.login_reset_message_success_username)
                                )
                            }
                        }
                    })
        }
    }

    /**
     * Both fields are read after the password context, which covers exactly these two fields, has
     * passed.
     */
    private fun onNewPassword() {
        if (validateAllAndUpdateUi(validationPassword!!)) {
            val username = requireView().findViewById<CustomPasteEditText>(R.id.username).text.toString()
            val email = requireView().findViewById<CustomPasteEditText>(R.id.emailForPassword).text.toString()

            val request = ResetPasswordRequest(username, email)

            passwordTask.cancel()
            passwordTask = DI
                .get(AccountService::class.java)
                .resetPassword(
                    activity,
                    request,
                    object : ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {
                        override fun onError(error: RestError<HermesValidationError>) {
                            InfoDialog.handleApiError(activity, error)
                        }

                        override fun onResult(b: Boolean?) {
                            if (b == true) {
                                InfoDialog.showAlertDialog(
                                    activity,
                                    getString(R.string.title_success),
                                    getString(R.string.login_reset_message_success_password)
                                )
                            }
                        }
                    })
        }
    }

    /**
     * Builds one EditTextValidator per field pairing the EditText with its TextInputLayout, and
     * adds the rules in argument order. It makes the field replace its text with
     * Utils.trimToNonNull of it on focus loss and on an editor action. The validator is then
     * registered with the given context.
     */
    private fun setup(
        context: ValidationContext,
        view: View,
        viewId: Int,
        errorId: Int,
        vararg rules: AbstractValidationRule?
    ) {
        val editText = view.findViewById<EditText>(viewId)
        val textInputLayout = view.findViewById<TextInputLayout>(errorId)

        val validator = EditTextValidator(editText, textInputLayout)
        for (rule in rules) {
            validator.addRule(rule)
        }

        editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus && v is TextView) {
                v.text = Utils.trimToNonNull(v.text)
            }
        }

        context.addValidator(validator)

        // Returning false leaves the editor action unconsumed, so the keyboard's normal action
        // still runs after the text is replaced.
        editText.setOnEditorActionListener { v, actionId, event ->
            v.text = Utils.trimToNonNull(v.text)
            v.isSelected = true
            false
        }
    }

    /**
     * Every validator in the context is activated before validating; the result of validateAll
     * alone decides whether the caller sends its request.
     */
    private fun validateAllAndUpdateUi(context: ValidationContext): Boolean {
        context.activateAllValidators()
        return context.validateAll()
    }
}
