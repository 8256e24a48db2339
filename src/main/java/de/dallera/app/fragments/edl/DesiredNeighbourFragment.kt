/*
 * Lets the user book delivery of a tracked shipment to a neighbour by entering that neighbour's
 * name and address. The fragment reads the tracking item and bookable details from its arguments,
 * builds the form with per-field validators, and fills the address fields from the signed-in
 * user's profile. Booking can start from the book button, the keyboard's done action, or the terms
 * dialog. Each path validates every field, builds an AddressV2 from the trimmed inputs, and sends
 * it through EDLService. A result dialog follows on success or on a non-network error. The
 * validation context and the one-time address-change flag are shared by the listeners that
 * setViewAction and setup attach.
 */
package de.dallera.app.fragments.edl

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import de.dallera.app.HermesApplication
import de.dallera.app.R
import de.dallera.app.fragments.parcellabel.validation.AbstractValidationRule
import de.dallera.app.fragments.parcellabel.validation.EditTextValidator
import de.dallera.app.fragments.parcellabel.validation.HermesTextRule
import de.dallera.app.fragments.parcellabel.validation.RequiredRule
import de.dallera.app.fragments.parcellabel.validation.ValidationContext
import de.dallera.app.models.TrackingItem
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.account.UserProfile
import de.dallera.app.models.gson.edl.BookableDetails
import de.dallera.app.models.gson.edl.BookableServiceFactory
import de.dallera.app.models.gson.shipments.AddressV2
import de.dallera.app.services.DI
import de.dallera.app.services.EDLService
import de.dallera.app.services.Login.LoginService
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog
import de.dallera.app.widgets.CustomPasteEditText

class DesiredNeighbourFragment: EDLFragment() {

    private var loadTask: Task? = null
    private var bookTask: Task? = null
    private var validationContext: ValidationContext? = null
    /**
     * Starts true and is cleared the first time the address-changed notice is shown, so each
     * fragment instance shows that notice at most once.
     */
    private var showAddressChangedDialog: Boolean = true;

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // By this point the view exists, because onViewCreated has already run.
        // prefillFormWithUserAddress below depends on that, since it calls requireView.
        Utils.nonNull(application)
        val bundle = arguments
        // Without arguments, trackingItem and edlDetails keep their inherited values. The !! uses
        // in bookEDLNeighbourService then throw if those values are still null.
        if (bundle != null) {
            trackingItem = bundle.getSerializable("trackingItem") as TrackingItem
            edlDetails = bundle.getSerializable("edlDetails") as BookableDetails
        }
        prefillFormWithUserAddress()
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View? {
        return layoutInflater.inflate(R.layout.fragment_edl_desired_neighbour, viewGroup, false)
    }

    override fun onDetach() {
        super.onDetach()
        // Cancels a booking that is still running, so its callback does not act on a fragment that
        // is no longer attached.
        bookTask?.cancel()
        loadTask?.cancel()
    }

    override fun onStart() {
        super.onStart()
        trackPage(getString(R.string.caldalin_event_edl_neighbour_fragment_start))
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        setTitle(getString(R.string.edl_desired_delivery_title))
        setViewComponents()
        // setViewAction must run before createValidationContext. setup wraps whatever focus
        // listener a field already has, so swapping the order would let setViewAction replace the
        // trimming wrappers on the four address fields.
        setViewAction()
        createValidationContext(view)
    }

    /**
     * Only called after validateAllAndUpdateUi has passed, so the address read here has already
     * been checked by the field rules.
     */
    private fun bookEDLNeighbourService() {
        Utils.nonNull(application)
        val neighbourAddress = getNeighbourAddress()

        val bookableServiceFactory = BookableServiceFactory()
        bookableServiceFactory.createNeighbourService(neighbourAddress, true, true)

        this.trackClick(getString(R.string.caldalin_click_edl_neighbour_fragment_book))

        bookTask = DI.get(EDLService::class.java).bookService(activity, bookableServiceFactory, edlDetails!!,
            object : ResultOrErrorCallback<Boolean, RestError<HermesValidationError?>> {
                // A no-network error goes to InfoDialog.handleApiError. Every other error shows
                // the failed-booking result dialog for the neighbour service.
                override fun onError(restError: RestError<HermesValidationError?>) {
                    if(!restError.isNoNetworkError) {
                        showBookingResultDialogAndDismiss(
                            false,
                            getString(R.string.edl_neighbour_service_text)
                        )
                    } else {
                        InfoDialog.handleApiError(activity, restError)
                    }
                }

                override fun onResult(aBoolean: Boolean?) {
                    // Marks the shipment as booked before showing the success dialog. The !! calls
                    // throw if the tracking item or its id is missing.
                    updateBookedTrackingItem(trackingItem!!.trackingId!!)
                    showBookingResultDialogAndDismiss(true, getString(R.string.edl_neighbour_service_text))
                }
            })
    }

    /**
     * Attaches a required rule and a character rule to each of the six fields, in the order given.
     * setup needs validationContext to be set first, because it calls addValidator through !!.
     */
    private fun createValidationContext(view: View) {
        validationContext = ValidationContext()
        this.setup(
            view,
            R.id.edl_lastname,
            R.id.edl_errorlastname,
            RequiredRule("einen Namen"),
            HermesTextRule("Der Name", HermesTextRule.HERMES_LAST_NAME)
        )
        this.setup(
            view,
            R.id.edl_firstname,
            R.id.edl_error_firstname,
            RequiredRule("einen Namen"),
            HermesTextRule("Der Name", "A-Za-z0-9\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df\u00c7\u00e9\u00e2\u00e0\u00e5\u00e7\u00ea\u00eb\u00e8\u00ef\u00ee\u00ec\u00c5\u00c9\u00e6\u00c6\u00f4\u00f2\u00fb\u00f9\u00ff\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u00c1\u00c2\u00c0\u00e3\u00c3\u00f0\u00d0\u00ca\u00cb\u00c8\u0131\u00cd\u00ce\u00cf\u00d3\u00d4\u00d2\u00f5\u00d5\u00fe\u00de\u00da\u00db\u00d9\u00fd\u00dd./ \\-")
        )
        this.setup(
            view,
            R.id.edl_street,
            R.id.edl_errorStreet,
            RequiredRule("eine Straße"),
            HermesTextRule("Die Straße", "A-Za-z0-9\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df\u00c7\u00e9\u00e2\u00e0\u00e5\u00e7\u00ea\u00eb\u00e8\u00ef\u00ee\u00ec\u00c5\u00c9\u00e6\u00c6\u00f4\u00f2\u00fb\u00f9\u00ff\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u00c1\u00c2\u00c0\u00e3\u00c3\u00f0\u00d0\u00ca\u00cb\u00c8\u0131\u00cd\u00ce\u00cf\u00d3\u00d4\u00d2\u00f5\u00d5\u00fe\u00de\u00da\u00db\u00d9\u00fd\u00dd.,\\- /")
        )

        this.setup(
            view,
            R.id.edl_streetNo,
            R.id.edl_errorStreetNo,
            RequiredRule("eine Nummer"),
            HermesTextRule("Die Nummer", "A-Za-z0-9 !\"#\$%&'()*+,\\-./:;=?@\\[\\\\\\]\\^_`\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df\u00c7\u00e9\u00e2\u00e0\u00e5\u00e7\u00ea\u00eb\u00e8\u00ef\u00ee\u00ec\u00c5\u00c9\u00e6\u00c6\u00f4\u00f2\u00fb\u00f9\u00ff\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u00c1\u00c2\u00c0\u00e3\u00c3\u00f0\u00d0\u00ca\u00cb\u00c8\u0131\u00cd\u00ce\u00cf\u00d3\u00d4\u00d2\u00f5\u00d5\u00fe\u00de\u00da\u00db\u00d9\u00fd\u00dd")
        )
        // The postal code accepts only digits. Its length is not checked here.
        this.setup(
            view,
            R.id.edl_postalCode,
            R.id.edl_errorPostalCode,
            RequiredRule("eine PLZ"),
            HermesTextRule("Die PLZ", "0-9")
        )
        this.setup(
            view,
            R.id.edl_city,
            R.id.edl_errorCity,
            RequiredRule("eine Stadt"),
            HermesTextRule("Die Stadt", "A-Za-z0-9\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df\u00c7\u00e9\u00e2\u00e0\u00e5\u00e7\u00ea\u00eb\u00e8\u00ef\u00ee\u00ec\u00c5\u00c9\u00e6\u00c6\u00f4\u00f2\u00fb\u00f9\u00ff\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u00c1\u00c2\u00c0\u00e3\u00c3\u00f0\u00d0\u00ca\u00cb\u00c8\u0131\u00cd\u00ce\u00cf\u00d3\u00d4\u00d2\u00f5\u00d5\u00fe\u00de\u00da\u00db\u00d9\u00fd\u00dd./, \\-")
        )
    }

    /**
     * Returns a new listener on each call. It fires on both gaining and losing focus, but
     * showAddressChangedDialog only shows its notice once.
     */
    private fun getAddressChangeListener(): View.OnFocusChangeListener {
        return object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                this@DesiredNeighbourFragment.showAddressChangedDialog();
            }

        }
    }

    /**
     * Builds the address from the current field text, trimmed. An empty field gives an empty
     * string, not null. requireView throws if the view has already been destroyed.
     */
    private fun getNeighbourAddress(): AddressV2 {
        val neighbourAddress = AddressV2()

        var str: String =
            requireView().findViewById<CustomPasteEditText>(R.id.edl_firstname).text.toString().trim()
        neighbourAddress.firstName = str

        str = requireView().findViewById<CustomPasteEditText>(R.id.edl_lastname).text.toString().trim()
        neighbourAddress.lastName = str

        str = requireView().findViewById<CustomPasteEditText>(R.id.edl_street).text.toString().trim()
        neighbourAddress.street = str

        str = requireView().findViewById<CustomPasteEditText>(R.id.edl_streetNo).text.toString().trim()
        neighbourAddress.streetNo = str

        str = requireView().findViewById<CustomPasteEditText>(R.id.edl_city).text.toString().trim()
        neighbourAddress.city = str

        str = requireView().findViewById<CustomPasteEditText>(R.id.edl_postalCode).text.toString().trim()
        neighbourAddress.postalCode = str

        // The country is always set to this fixed code and cannot be changed in the form.
        neighbourAddress.country = "DEU"

        return neighbourAddress
    }

    private fun getOnTermsClickListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The dialog cannot be dismissed by back or an outside tap. OK only closes it. The
                // second button, labelled as booking the service, runs the same validated booking
                // path as the book button.
                val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context)
                alertDialogBuilder.setTitle(getString(R.string.edl_desired_neighbour_title))
                    ?.setMessage(getString(R.string.edl_neighbour_service_terms_message))?.setCancelable(
                        false
                    )?.
                    setPositiveButton(R.string.button_ok, null)?.
                    setNegativeButton(
                        getString(R.string.edl_btn_book_service),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                onBookingAction()
                            }

                        })?.
                    show()
            }
        }
    }

    /**
     * Shared entry point for the book button, the terms dialog and the keyboard done action. If
     * any field fails validation, nothing is sent and an alert reports missing input.
     */
    internal fun onBookingAction() {
        if(validateAllAndUpdateUi()) {
            bookEDLNeighbourService()
        } else {
            InfoDialog.showAlertDialog(
                activity,
                getString(R.string.edl_booking_failure),
                getString(R.string.edl_missing_input)
            )
        }
    }

    /**
     * Any null among the application, login service or user profile skips the prefill silently.
     * Only street, number, postal code and city are filled; both name fields stay empty.
     */
    private fun prefillFormWithUserAddress() {
        val app: HermesApplication? = application
        if(app != null) {
            val loginService: LoginService? = app.loginService
            if(loginService != null) {
                val accountProfile: UserProfile? = loginService.userProfile
                if(accountProfile != null) {
                    requireView().findViewById<CustomPasteEditText>(R.id.edl_street).setText(accountProfile.street)
                    requireView().findViewById<CustomPasteEditText>(R.id.edl_streetNo).setText(accountProfile.streetNo)
                    requireView().findViewById<CustomPasteEditText>(R.id.edl_postalCode).setText(accountProfile.postalCode)
                    requireView().findViewById<CustomPasteEditText>(R.id.edl_city).setText(accountProfile.city)
                }
            }
        }
    }

    private fun setViewAction() {
        requireView().findViewById<Button>(R.id.btnBookService).setOnClickListener(object:
            View.OnClickListener {
            override fun onClick(view: View?) {
                onBookingAction()
            }
        })
        // Each of the four prefilled address fields gets its own listener instance. setup later
        // wraps these listeners rather than replacing them.
        requireView().findViewById<CustomPasteEditText>(R.id.edl_street).onFocusChangeListener = this.getAddressChangeListener()
        requireView().findViewById<CustomPasteEditText>(R.id.edl_streetNo).onFocusChangeListener = this.getAddressChangeListener()
        requireView().findViewById<CustomPasteEditText>(R.id.edl_postalCode).onFocusChangeListener = this.getAddressChangeListener()
        requireView().findViewById<CustomPasteEditText>(R.id.edl_city).onFocusChangeListener = this.getAddressChangeListener()
        requireView().findViewById<LinearLayout>(R.id.neighbourTermsContainer).setOnClickListener(this.getOnTermsClickListener())
    }

    private fun setViewComponents() {
        requireView().findViewById<TextView>(R.id.listItemHeadline).text = getString(R.string.edl_headline_neighbour)
    }

    private fun setup(
        view: View,
        editTextId: Int,
        errorLayoutId: Int,
        vararg abstractValidationRuleArr: AbstractValidationRule
    ) {
        val editText: EditText = view.findViewById(editTextId)
        val editTextValidator = EditTextValidator(editText, view.findViewById(errorLayoutId))
        // Rules are added in the order passed, required rule first, then the character rule.
        for (abstractValidationRule in abstractValidationRuleArr) {
            editTextValidator.addRule(abstractValidationRule)
        }
        // Each view holds one focus listener, so any listener already set on the field, including
        // those set in setViewAction, is kept and called from this one. The text is trimmed when
        // focus leaves the field; getNeighbourAddress trims it again when booking.
        val previousFocusListener = editText.onFocusChangeListener
        editText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus && v is TextView) {
                    v.text = Utils.trimToNonNull(v.text)
                }
                previousFocusListener?.onFocusChange(v, hasFocus)
            }
        }
        validationContext!!.addValidator(editTextValidator)
        // Done runs the booking and consumes the event. Any other IME action marks the field
        // selected and returns false, so the system still handles that action, for example by
        // moving focus.
        editText.setOnEditorActionListener { v, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                onBookingAction()
                true
            } else {
                v.isSelected = true
                false
            }
        }
    }

    private fun showAddressChangedDialog() {
        // Does nothing when the fragment has no activity or when the notice has already been
        // shown.
        activity
            ?.takeIf { showAddressChangedDialog }
            ?.apply {
            InfoDialog.showAlertDialog(
                this,
                getString(R.string.edl_neighbour_address_changed_title),
                getString(R.string.edl_neighbour_address_changed_message),
            )
            // Cleared after showing, so later focus changes on any address field stay silent.
            showAddressChangedDialog = false;
        }
    }

    /**
     * Activates every validator before running all of them, and returns true only if every field
     * passes. Both calls need createValidationContext to have run, or the !! throws.
     */
    private fun validateAllAndUpdateUi(): Boolean {
        validationContext!!.activateAllValidators()
        return validationContext!!.validateAll()
    }
}
