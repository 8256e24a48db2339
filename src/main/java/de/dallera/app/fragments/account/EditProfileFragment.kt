/*
 * Shows and edits the signed-in user's account profile. On every resume it fetches the profile
 * from the account service, caches it on the login service and fills the form from it. Saving runs
 * all field validators plus the password-match and phone-pair checks, builds a new profile from
 * the form and sends it; on success the cache is replaced and either an e-mail hint is shown or,
 * when a password was set, the user is logged out. Deletion asks for confirmation, calls the
 * service and logs out. onViewCreated must bind the views before the spinner, listeners and
 * validators are set up.
 */
package de.dallera.app.fragments.account

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

import de.dallera.app.HermesBaseActivity
import de.dallera.app.R
import de.dallera.app.Screen
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.fragments.parcellabel.validation.AbstractValidationRule
import de.dallera.app.fragments.parcellabel.validation.DateRule
import de.dallera.app.fragments.parcellabel.validation.EditTextValidator
import de.dallera.app.fragments.parcellabel.validation.EmailRule
import de.dallera.app.fragments.parcellabel.validation.HermesStreetNumberRule
import de.dallera.app.fragments.parcellabel.validation.HermesTextRule
import de.dallera.app.fragments.parcellabel.validation.MinimumLengthRule
import de.dallera.app.fragments.parcellabel.validation.NonRequiredNumberRule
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
import de.dallera.app.util.hide
import de.dallera.app.util.show
import de.dallera.app.widgets.CustomPasteEditText

import java.util.Hashtable

class EditProfileFragment : TitleFragment() {
  /**
   * Maps each salutation label from the resources array to its array index, so a stored salutation
   * text can be turned into a spinner position.
   */
  private var salutationMap: MutableMap<String, Int>? = null
  private var accountIDView: TextView? = null
  private var salutationSpinner: Spinner? = null
  private var lastnameView: CustomPasteEditText? = null
  private var firstnameView: CustomPasteEditText? = null
  private var streetView: CustomPasteEditText? = null
  private var streetNoView: CustomPasteEditText? = null
  private var postalCodeView: CustomPasteEditText? = null
  private var cityView: CustomPasteEditText? = null
  private var addressExtensionView: CustomPasteEditText? = null
  private var birthdayView: CustomPasteEditText? = null
  private var emailView: CustomPasteEditText? = null
  private var prePhoneView: CustomPasteEditText? = null
  private var phoneView: CustomPasteEditText? = null
  /**
   * The error* layouts wrap the phone inputs and are where validateNumber puts its
   * incomplete-number message.
   */
  private var errorPrePhone: TextInputLayout? = null
  private var errorPhone: TextInputLayout? = null
  private var preMobilephoneView: CustomPasteEditText? = null
  private var mobilephoneView: CustomPasteEditText? = null
  private var errorPreMobilephone: TextInputLayout? = null
  private var errorMobilephone: TextInputLayout? = null
  private var usernameView: CustomPasteEditText? = null
  private var password1View: CustomPasteEditText? = null
  /**
   * Line under the password fields that reports match, mismatch or a missing second entry;
   * validateComparePassword hides it when both fields are empty.
   */
  private var pwValid: TextView? = null
  private var password2View: CustomPasteEditText? = null
  private var isNewsletterEmailButton: CheckBox? = null
  private var isNewsletterLetterButton: CheckBox? = null
  private var isDeliveryEmailPushButton: CheckBox? = null
  private var isNewsletterPhoneButton: CheckBox? = null

  /**
   * Background requests are held in these tasks so onDetach can cancel them before their callbacks
   * reach a detached fragment.
   */
  private val saveTask = Task()
  private val reloadTask = Task()
  /**
   * Declared var because onConfirmDeletion replaces it with the task returned by the delete call,
   * instead of adding to it as save and reload do.
   */
  private var deleteTask = Task()

  /**
   * Kept so onDetach can dismiss a success snackbar that is still showing.
   */
  private var openSnackbar: Snackbar? = null
  /**
   * Holds the field validators registered by setup; null until createValidationContext runs at the
   * end of onViewCreated.
   */
  private var validationContext: ValidationContext? = null

  override fun onStart() {
    super.onStart()
    Utils.nonNull(application)
    trackPage("profile")
  }

  override fun onResume() {
    super.onResume()
    // Reloads on every resume, so coming back to this screen overwrites unsaved edits with the
    // server's profile.
    reloadUserProfileAndShow()
  }

  override fun onDetach() {
    super.onDetach()
    // Cancelling all three tasks stops pending save, reload or delete callbacks from using the
    // activity after detach.
    saveTask.cancel()
    reloadTask.cancel()
    deleteTask.cancel()

    openSnackbar?.dismiss()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    Utils.nonNull(application)

    // Check if user is signed in
    application?.run {
      // When signed out it switches to the sign-in screen, but the layout below is still inflated
      // and returned.
      if (!loginService.isSignedIn) {
        switchToLoginFragment()
      }
    }

    // Reuses the registration layout; setViewComponentsVisibility relabels it and locks fields for
    // editing an existing account.
    return inflater.inflate(R.layout.fragment_registration, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    setTitle(getString(R.string.menu_title_account))

    // Create salutation map
    val salutations = resources.getStringArray(R.array.salutations)
    // Example: a salutation array of four labels gives the map values 0 to 3; if a label appeared
    // twice, the later index would win.
    salutationMap = Hashtable()
    for (i in salutations.indices) {
      salutationMap?.put(salutations[i], i)
    }

    // The order is required: the fields must be found first, because the spinner adapter, the
    // listeners and the validators all look them up or use them.
    initViewComponents()
    setViewComponentsVisibility(view)
    setViewComponentsInput()
    setViewActions(view)
    createValidationContext(view)
  }


  private fun initViewComponents() {
    // view!! means this may only run after onCreateView has returned a view, which holds when it
    // is called from onViewCreated.
    accountIDView = view!!.findViewById(R.id.accountId)
    salutationSpinner = view!!.findViewById(R.id.personTitle)
    lastnameView = view!!.findViewById(R.id.regLastName)
    firstnameView = view!!.findViewById(R.id.regFirstName)
    streetView = view!!.findViewById(R.id.regStreet)
    streetNoView = view!!.findViewById(R.id.regStreetNo)
    postalCodeView = view!!.findViewById(R.id.regPostalCode)
    cityView = view!!.findViewById(R.id.regCity)
    addressExtensionView = view!!.findViewById(R.id.regAddressExtension)
    birthdayView = view!!.findViewById(R.id.regBirthday)
    emailView = view!!.findViewById(R.id.regEmail)
    prePhoneView = view!!.findViewById(R.id.regAreacodePhone)
    phoneView = view!!.findViewById(R.id.regPhone)
    errorPrePhone = view!!.findViewById(R.id.errorRegAreacodePhone)
    errorPhone = view!!.findViewById(R.id.errorRegPhone)
    preMobilephoneView = view!!.findViewById(R.id.regAreacodeMobilephone)
    mobilephoneView = view!!.findViewById(R.id.regMobilephone)
    errorPreMobilephone = view!!.findViewById(R.id.errorRegAreacodeMobilephone)
    errorMobilephone = view!!.findViewById(R.id.errorRegMobilephone)
    usernameView = view!!.findViewById(R.id.regUserName)
    password1View = view!!.findViewById(R.id.regPassword1)
    password2View = view!!.findViewById(R.id.regPassword2)
    pwValid = Utils.nonNull<View>(view).findViewById(R.id.errorRegPasswordValidation)
    isNewsletterEmailButton = view!!.findViewById(R.id.newsletterEmailCheckbox)
    isNewsletterLetterButton = view!!.findViewById(R.id.newsletterLetterCheckbox)
    isDeliveryEmailPushButton = view!!.findViewById(R.id.emailPushCheckbox)
    isNewsletterPhoneButton = view!!.findViewById(R.id.newsletterPhoneCheckbox)
  }

  private fun setViewComponentsVisibility(view: View?) {
    view!!.findViewById<TextView>(R.id.introductionText).setText(R.string.account_label_introduction)

    // Set salutation adapter
    val spinnerAdapter = ArrayAdapter.createFromResource(view.context, R.array.salutations, R.layout.spinner_item_salutation)
    salutationSpinner?.adapter = spinnerAdapter
    // Sets focus order so that leaving the address extension goes to the birthday, and leaving the
    // e-mail goes to the first password field.
    addressExtensionView?.nextFocusForwardId = view.findViewById<CustomPasteEditText>(R.id.regBirthday).id
    emailView?.nextFocusForwardId = view.findViewById<CustomPasteEditText>(R.id.regPassword1).id

    // The username is shown but cannot be edited; createUserProfile still sends its text back
    // unchanged.
    usernameView?.isEnabled = false

    // Set label texts
    view.findViewById<TextInputLayout>(R.id.errorRegPassword1).hint = getString(R.string.label_new_password)
    view.findViewById<Button>(R.id.saveBtn).setText(R.string.button_save_changes)
    // The country field is fixed to one value and disabled.
    view.findViewById<CustomPasteEditText>(R.id.regCountry).setText(R.string.label_germany)
    view.findViewById<CustomPasteEditText>(R.id.regCountry).isEnabled = false
  }

  fun setViewComponentsInput() {
    Utils.nonNull(application)
    val profile = application?.loginService
    val tokens = profile?.login
    val userProfile = profile?.userProfile

    // Fills nothing unless there is a signed-in session with login tokens and a cached profile;
    // otherwise the fields keep whatever they already show.
    if (profile != null && profile.isSignedIn && tokens != null && userProfile != null) {
      // Account id
      accountIDView?.text = "${getString(R.string.account_id_name)} ${tokens.partnerId}"

      // Salutation (Firma -> Familie)
      val salutation =
          if (userProfile.salutation?.startsWith("Firma") == true) "Familie"
          else userProfile.salutation

      // Setting salutation spinner
      val curSalutation = salutation?.let { salutationMap?.get(it) } ?: 0

      // Use salutation
      salutationSpinner?.setSelection(curSalutation)

      // Set birthday only for the first two salutations
      if (curSalutation < 2) {
        // Only positions 0 and 1 get a birthday. A stored salutation starting with "Firma" is
        // shown as "Familie", and an unknown or null salutation falls back to position 0.
        birthdayView?.setText(userProfile.dateOfBirth)
      }

      // Set all other user data
      lastnameView?.setText(userProfile.lastname)
      firstnameView?.setText(userProfile.firstname)
      streetView?.setText(userProfile.street)
      streetNoView?.setText(userProfile.streetNo)
      postalCodeView?.setText(userProfile.postalCode)
      cityView?.setText(userProfile.city)
      addressExtensionView?.setText(userProfile.addressExtension)
      emailView?.setText(userProfile.email)
      usernameView?.setText(userProfile.username)
      prePhoneView?.setText(userProfile.areaCodePhoneNo)
      phoneView?.setText(userProfile.phoneNo)
      preMobilephoneView?.setText(userProfile.areaCodeMobileNo)
      mobilephoneView?.setText(userProfile.mobileNo)
      isDeliveryEmailPushButton?.isChecked = userProfile.isDeliveryForecastPerEmail
      isNewsletterEmailButton?.isChecked = userProfile.isNewsletterAcceptedEmail
      isNewsletterLetterButton?.isChecked = userProfile.isNewsletterAcceptedLetter
      isNewsletterPhoneButton?.isChecked = userProfile.isNewsletterAcceptedPhone
    }
  }

  /**
   * Runs on every spinner selection change, including the one set programmatically while the form
   * is being filled.
   */
  private fun checkForSalutationConstrain() {
    Utils.nonNull(application)
    val group = view!!.findViewById<LinearLayout>(R.id.regBirthdayLayout)
    val profile = application?.loginService
    val userProfile = profile?.userProfile

    if (salutationSpinner != null && userProfile != null) {
      // Example: choosing position 3 clears the birthday, disables it and shows the overlay view;
      // choosing position 1 again enables it and restores the cached date of birth, discarding any
      // date typed in.
      if (salutationSpinner!!.selectedItemPosition >= 2) {
        birthdayView?.setText(null)
        birthdayView?.isEnabled = false
        group.isEnabled = false
        view!!.findViewById<View>(R.id.birthdayBlender).show()
      } else {
        birthdayView?.isEnabled = true
        group.isEnabled = true
        view!!.findViewById<View>(R.id.birthdayBlender).hide()
        birthdayView?.setText(userProfile.dateOfBirth)
      }
    }
  }

  private fun setViewActions(view: View) {
    // Save button
    view.findViewById<Button>(R.id.saveBtn).setOnClickListener {
      trackClick(getString(R.string.caldalin_click_profile_save))
      hideKeyboard()
      // The root view is passed on so the success snackbar can be anchored to it.
      onSave(view)
    }

    // Delete button
    view.findViewById<Button>(R.id.deleteBtn).setOnClickListener {
      trackClick(getString(R.string.caldalin_click_profile_delete))
      hideKeyboard()

      onDelete()
    }

    // Salutation spinner
    if (salutationSpinner != null) {
      salutationSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, v: View?, position: Int, id: Long) {
          checkForSalutationConstrain()
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
      }
    }

    // Phone
    phoneView?.setOnFocusChangeListener { v, hasFocus ->
      with(v as TextView) { text = Utils.trimToNonNull(text) }
      // Each phone field rewrites its text with Utils.trimToNonNull on any focus change, gaining
      // or losing, and then rechecks its area-code/number pair so the error shows as soon as one
      // half is filled.
      validatePhoneNumber()
    }

    // Pre phone
    prePhoneView?.setOnFocusChangeListener { v, hasFocus ->
      with(v as TextView) { text = Utils.trimToNonNull(text) }
      validatePhoneNumber()
    }

    // Mobile phone
    mobilephoneView?.setOnFocusChangeListener { v, hasFocus ->
      with(v as TextView) { text = Utils.trimToNonNull(text) }
      validateMobilephoneNumber()
    }

    // Pre mobile phone
    preMobilephoneView?.setOnFocusChangeListener { v, hasFocus ->
      with(v as TextView) { text = Utils.trimToNonNull(text) }
      validateMobilephoneNumber()
    }

    // Birthday info
    view.findViewById<Button>(R.id.infoBirthday).setOnClickListener {
      // The three info buttons only open hint dialogs with fixed texts; they change no state.
      InfoDialog.showAlertDialog(activity, getString(R.string.title_hint), getString(R.string.account_message_birthday))
    }

    // Username info
    view.findViewById<Button>(R.id.infoUsername).setOnClickListener {
      InfoDialog.showAlertDialog(activity, getString(R.string.title_hint), getString(R.string.account_message_username))
    }

    // Password info
    view.findViewById<Button>(R.id.infoPassword).setOnClickListener {
      InfoDialog.showAlertDialog(activity, getString(R.string.title_hint), getString(R.string.account_message_password))
    }

    // Equality is rechecked whenever either password field gains or loses focus.
    password1View?.setOnFocusChangeListener { _, _ -> validateComparePassword() }
    password2View?.setOnFocusChangeListener { _, _ -> validateComparePassword() }

    // Setup pull to refresh
    val container = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshProfile)
    container.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
      override fun onRefresh() {
        reloadUserProfileAndShow()
        // The refresh indicator is cleared at once, not when the reload finishes.
        container.isRefreshing = false
      }
    })
  }

  private fun reloadUserProfileAndShow() {
    Utils.nonNull(application)
    // The request is added to reloadTask so it can be cancelled, and it uses the cached login
    // tokens.
    reloadTask.add(DI.get(AccountService::class.java).getUserProfile(activity, application?.loginService?.login, object : ResultOrErrorCallback<UserProfile, RestError<HermesValidationError>> {

      override fun onResult(result: UserProfile?) {
        // A null result leaves both the cached profile and the form unchanged.
        if (result != null) {
          // Update user profile
          application?.loginService?.userProfile = result
          setViewComponentsInput()
        }
      }

      override fun onError(error: RestError<HermesValidationError>) {
        InfoDialog.handleApiError(activity, error)
        // On error the form is refilled from the still-cached profile.
        setViewComponentsInput()
      }

    }
    ))
  }

  private fun onDelete() {
    // AlertDialog
    AlertDialog.Builder(activity)
        .setTitle(R.string.title_delete)
        .setMessage(R.string.account_delete_message)
        .setCancelable(true)
        .setPositiveButton(R.string.button_ok) { dialog, id -> onConfirmDeletion() }
        .setNegativeButton(R.string.button_cancel, null)
        .show()
  }

  private fun onConfirmDeletion() {
    Utils.nonNull(application)
    deleteTask = DI.get(AccountService::class.java).deleteProfile(activity, application?.loginService?.login, object : ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {

      override fun onResult(result: Boolean?) {
        // The Boolean result is not inspected, so any onResult is treated as success and ends in
        // logout.
        InfoDialog.showAlertDialog(activity, getString(R.string.title_success), getString(R.string.account_deleted_message))

        application?.loginService?.doLogout()
      }

      override fun onError(error: RestError<HermesValidationError>) {
        InfoDialog.handleApiError(activity, error)
      }
    })
  }

  private fun onSave(view: View?) {
    Utils.nonNull(application)
    // A failed validation sends nothing and shows an incomplete-form dialog instead.
    if (validateAllAndUpdateUi()) {
      val loginService = application?.loginService
      val editProfile = createUserProfile()
      // Both flags are taken before the request, so the callback compares against the profile as
      // it was before the cache is replaced.
      val emailChanged = hasEmailChanged(editProfile, loginService?.userProfile)
      val passwordChanged = editProfile.password != null

      saveTask.add(DI.get(AccountService::class.java).updateProfile(activity, loginService?.login, editProfile, object : ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {

        override fun onResult(result: Boolean?) {
          // User profile
          loginService?.userProfile = editProfile

          // An e-mail change takes precedence: if the e-mail and password both changed, only the
          // hint dialog is shown and no logout happens.
          if (emailChanged) {
            showNewEmailInfoDialog()
          } else if (passwordChanged) {
            loginService?.doLogout()
          }

          // The snackbar is shown in every success case, including after logout.
          showSyncSuccessSnackbar(view!!)
        }

        override fun onError(error: RestError<HermesValidationError>) {
          InfoDialog.handleApiError(activity, error)
        }
      }
      ))
    } else {
      InfoDialog.showAlertDialog(activity, getString(R.string.title_incomplete), getString(R.string.account_error_message_incomplete))
    }
  }

  /**
   * Compares the pending newEmail values of both profiles, not email. Examples: old null and new
   * "a@b" gives true; both null gives false; equal values give false; a null profile gives false.
   */
  private fun hasEmailChanged(newProfile: UserProfile?, oldProfile: UserProfile?): Boolean {
    return if (newProfile == null || oldProfile == null) {
      false
    } else {
      val emailNew = newProfile.newEmail
      val emailCur = oldProfile.newEmail
      if (emailCur == null || emailNew == null) {
        emailNew != null || emailCur != null
      } else emailCur != emailNew
    }
  }

  private fun showNewEmailInfoDialog() {
    InfoDialog.showAlertDialog(activity, getString(R.string.title_hint), getString(R.string.account_message_new_email))
  }

  private fun createUserProfile(): UserProfile {
    Utils.nonNull(application)
    val profile = application?.loginService
    val userProfile = profile?.userProfile

    val editProfile = UserProfile().apply {
      // Each text is trimmed of leading and trailing characters up to the space character, control
      // characters included, and stringOrNull turns an empty result into null.
      salutation = stringOrNull(salutationSpinner?.selectedItem.toString())
      lastname = stringOrNull(lastnameView?.text.toString().trim { it <= ' ' })
      firstname = stringOrNull(firstnameView?.text.toString().trim { it <= ' ' })
      street = stringOrNull(streetView?.text.toString().trim { it <= ' ' })
      streetNo = stringOrNull(streetNoView?.text.toString().trim { it <= ' ' })
      postalCode = stringOrNull(postalCodeView?.text.toString().trim { it <= ' ' })
      city = stringOrNull(cityView?.text.toString().trim { it <= ' ' })
      addressExtension = stringOrNull(addressExtensionView?.text.toString().trim { it <= ' ' })
      dateOfBirth = stringOrNull(birthdayView?.text.toString().trim { it <= ' ' })
    }
    if (userProfile != null) {
      // partnerId and email are copied only when a profile is cached.
      editProfile.partnerId = userProfile.partnerId
      val newMail = emailView?.text.toString().trim { it <= ' ' }

      // A typed address that differs from the current email becomes newEmail, or null if blank;
      // otherwise the earlier pending newEmail is kept. email always stays the old address, so an
      // address change travels only in newEmail.
      editProfile.newEmail = if (newMail != userProfile.email) stringOrNull(newMail) else userProfile.newEmail
      editProfile.email = userProfile.email
    }

    // Username, Passwords
    val pw1 = password1View?.text.toString()
    val pw2 = password2View?.text.toString()
    editProfile.apply {
      areaCodePhoneNo = stringOrNull(prePhoneView?.text.toString().trim { it <= ' ' })
      phoneNo = stringOrNull(phoneView?.text.toString().trim { it <= ' ' })
      areaCodeMobileNo = stringOrNull(preMobilephoneView?.text.toString().trim { it <= ' ' })
      mobileNo = stringOrNull(mobilephoneView?.text.toString().trim { it <= ' ' })
      username = usernameView?.text.toString()
      // Only set password if both are not empty
      if (pw1.isNotEmpty() && pw2.isNotEmpty()) {
        // On the save path validateComparePassword has already required that both entries be
        // equal, so this is the confirmed password.
        password = pw1
      }
    }

    // Newsletter subscription and delivery forecast
    editProfile.apply {
      // A missing checkbox counts as unchecked.
      isNewsletterAcceptedEmail = isNewsletterEmailButton?.isChecked ?: false
      isNewsletterAcceptedLetter = isNewsletterLetterButton?.isChecked ?: false
      isDeliveryForecastPerEmail = isDeliveryEmailPushButton?.isChecked ?: false
      isNewsletterAcceptedPhone = isNewsletterPhoneButton?.isChecked ?: false
    }

    return editProfile
  }

  /**
   * Maps both null and the empty string to null, so blank fields are sent as absent values.
   */
  private fun stringOrNull(v: String?) = if (v.isNullOrEmpty()) null else v

  private fun showSyncSuccessSnackbar(view: View) {
    val text = getString(R.string.snackbar_success_synchronization_message)
    // Stored in openSnackbar so onDetach can dismiss it.
    openSnackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG)
    openSnackbar?.show()
  }

  private fun switchToLoginFragment() {
    if (activity != null) {
      // Pops the whole back stack, this screen included, before showing sign-in with this
      // fragment's arguments.
      activity?.supportFragmentManager?.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
      (activity as HermesBaseActivity).showFragment(Screen.SignIn, arguments)
    }
  }

  private fun createValidationContext(view: View?) {
    validationContext = ValidationContext()

    // Each setup call binds one input and its error layout to the listed rules. The German strings
    // are the field labels the rules receive, and the character lists are the allowed sets given
    // to the text rules.
    setup(view, R.id.regLastName, R.id.errorRegLastName,
        RequiredRule("einen Namen"),
        HermesTextRule("Der Name", HermesTextRule.HERMES_LAST_NAME))
    setup(view, R.id.regStreet, R.id.errorRegStreet,
        RequiredRule("eine Straße"),
        HermesTextRule("Die Straße", "A-Za-z0-9äöüÄÖÜßÇéâàåçêëèïîìÅÉæÆôòûùÿáíóúñÑÁÂÀãÃðÐÊËÈıÍÎÏÓÔÒõÕþÞÚÛÙýÝ.,\\- /"))
    setup(view, R.id.regStreetNo, R.id.errorRegStreetNo,
        RequiredRule("eine Hausnummer"),
        HermesStreetNumberRule.germany("Die Hausnummer"))
    // The postal code must be present, at least 5 characters long and made only of digits.
    setup(view, R.id.regPostalCode, R.id.errorRegPostalCode,
        RequiredRule("eine PLZ"),
        MinimumLengthRule("Die PLZ", 5),
        HermesTextRule("Die PLZ", "0-9"))
    setup(view, R.id.regCity, R.id.errorRegCity,
        RequiredRule("eine Stadt"),
        HermesTextRule("Die Stadt", "A-Za-z0-9äöüÄÖÜßÇéâàåçêëèïîìÅÉæÆôòûùÿáíóúñÑÁÂÀãÃðÐÊËÈıÍÎÏÓÔÒõÕþÞÚÛÙýÝ./, \\-"))
    setup(view, R.id.regBirthday, R.id.errorRegBirthday,
        DateRule("Das Datum"))
    setup(view, R.id.regEmail, R.id.errorRegEmail,
        RequiredRule("eine E-Mail-Adresse"),
        EmailRule("Die E-Mail-Adresse", "A-Za-z0-9@!#\$%&'*+\\-./=?^_`{|}~"))
    // Only the first password field gets validators and it has no RequiredRule; the second field
    // is checked only by validateComparePassword.
    setup(view, R.id.regPassword1, R.id.errorRegPassword1,
        MinimumLengthRule("Das Passwort", 8),
        HermesTextRule("Das Passwort", "A-Za-z0-9 !\"#\$%&'()*+,\\-./:;=?@\\[\\\\\\]\\^_`äöüÄÖÜß"),
        NonRequiredNumberRule("Das Passwort", 1))
  }

  /**
   * The rules are added to the validator in the order they are passed.
   */
  private fun setup(view: View?, editTextId: Int, wrapperId: Int, vararg rules: AbstractValidationRule) {
    val editText = view!!.findViewById<EditText>(editTextId)
    val wrapper = view.findViewById<TextInputLayout>(wrapperId)

    val validator = EditTextValidator(editText, wrapper)
    rules.forEach { validator.addRule(it) }

    // Trim text
    editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
      if (!hasFocus && v is TextView) {
        with(v) { text = Utils.trimToNonNull(text) }
      }
    }

    validationContext?.addValidator(validator)

    // The keyboard's Done action triggers a full save and consumes the event. Other actions mark
    // the field selected and return false, so the default handling, such as moving focus, still
    // runs.
    editText.setOnEditorActionListener { v, actionId, event ->
      v.text = Utils.trimToNonNull(v.text)
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        onSave(view)
        true
      } else {
        v.isSelected = true
        false
      }
    }
  }

  private fun validateAllAndUpdateUi(): Boolean {
    // Activating all validators first makes errors appear even on fields the user never touched.
    validationContext?.activateAllValidators()

    // Validate all
    var result = validationContext?.validateAll() ?: false

    // Check password equality
    if (!validateComparePassword()) {
      result = false
    }

    // Phone number
    if (!validatePhoneNumbers()) {
      result = false
    }

    return result
  }

  /**
   * Because of &&, the mobile pair is not checked and its error is not refreshed when the landline
   * pair fails.
   */
  private fun validatePhoneNumbers() = validatePhoneNumber() && validateMobilephoneNumber()

  private fun validatePhoneNumber(): Boolean {
    return validateNumber(prePhoneView, phoneView, errorPrePhone, errorPhone)
  }

  private fun validateMobilephoneNumber(): Boolean {
    return validateNumber(preMobilephoneView, mobilephoneView, errorPreMobilephone, errorMobilephone)
  }

  /**
   * Requires both parts of a number or neither. Example: area code "040" with an empty number puts
   * the error on the number layout and returns false; an empty area code with number "123" flags
   * the area code; both filled or both empty clears both errors and returns true.
   */
  private fun validateNumber(maybePhoneView: CustomPasteEditText?, maybeReceiverView: CustomPasteEditText?, phoneLayout: TextInputLayout?, maybeReceiverLayout: TextInputLayout?): Boolean {
    var result = true
    val message = getString(R.string.account_error_phone_no_incomplete)
    if (maybePhoneView?.text.toString().length > 0 && maybeReceiverView?.text.toString().isEmpty()) {
      maybeReceiverLayout?.error = message
      maybeReceiverView?.isSelected = true
      result = false
    } else {
      maybeReceiverLayout?.error = null
      maybeReceiverView?.isSelected = false
    }

    if (maybePhoneView?.text.toString().isEmpty() && maybeReceiverView?.text.toString().isNotEmpty()) {
      phoneLayout?.error = message
      maybePhoneView?.isSelected = true
      result = false
    } else {
      phoneLayout?.error = null
      maybePhoneView?.isSelected = false
    }

    return result
  }

  /**
   * Examples: equal non-empty entries show the match message and return true; different non-empty
   * entries show a mismatch and return false; only one filled shows the missing message and
   * returns false; both empty hides the line and returns true, meaning no password change.
   */
  private fun validateComparePassword(): Boolean {
    val password1 = password1View?.text.toString()
    val password2 = password2View?.text.toString()

    return if (password1 == password2 && password1.isNotEmpty() && password2.isNotEmpty()) {
      showPasswordEquality()
      true
    } else if (password1 != password2 && password1.isNotEmpty() && password2.isNotEmpty()) {
      showPasswordNonEquality()
      false
    } else if (password1.isEmpty() && password2.isNotEmpty() || password1.isNotEmpty() && password2.isEmpty()) {
      showPasswordMissing()
      false
    } else if (password1.isEmpty() && password2.isEmpty()) {
      pwValid?.visibility = View.GONE
      true
    } else {
      false
    }
  }

  /**
   * The text colour is set only while a context is attached; the text and visibility are set
   * either way.
   */
  private fun showPasswordEquality() {
    pwValid?.setText(R.string.account_message_password_valid)
    context?.also {
      pwValid?.setTextColor(ContextCompat.getColor(it, R.color.success))
    }
    pwValid?.visibility = View.VISIBLE
  }

  private fun showPasswordNonEquality() {
    pwValid?.setText(R.string.account_message_password_invalid)
    context?.also {
      pwValid?.setTextColor(ContextCompat.getColor(it, R.color.failure))
    }
    pwValid?.visibility = View.VISIBLE
  }

  private fun showPasswordMissing() {
    pwValid?.setText(R.string.account_message_password_missing)
    context?.also {
      pwValid?.setTextColor(ContextCompat.getColor(it, R.color.failure))
    }
    pwValid?.visibility = View.VISIBLE
  }
}
