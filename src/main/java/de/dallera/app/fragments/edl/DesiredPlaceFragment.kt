package de.dallera.app.fragments.edl

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import de.dallera.app.R
import de.dallera.app.fragments.WebViewFragment
import de.dallera.app.models.TrackingItem
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.edl.BookableDetails
import de.dallera.app.models.gson.edl.BookableServiceFactory
import de.dallera.app.services.DI
import de.dallera.app.services.EDLService
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog

/**
 * in this fragment we have a free text field where user can add the desired drop off place where they want to leave the parcel
 *
 */

class DesiredPlaceFragment : EDLFragment() {

	private var dropOffTextInput: EditText? = null
	private var inputCounter: TextView? = null
	private var termsContainer: LinearLayout? = null
	private var bookBtn: Button? = null

	private var bookTask: Task? = null
	private var loadTask: Task? = null

	//we have to handle a failure here
	private val onBookingServiceCallback = object : ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {

		override fun onResult(result: Boolean?) {
			// The Boolean result is never checked, so any answer counts as a booked service.
			// trackingItem and its trackingId must already be set by onActivityCreated.
			updateBookedTrackingItem(trackingItem!!.trackingId!!)
			showBookingResultDialogAndDismiss(true, getString(R.string.edl_place_service_text))
		}

		// Network errors go to the shared API error handling and leave this screen open. Any other
		// error shows the failure dialog and closes the screen.
		override fun onError(error: RestError<HermesValidationError>) {
			val isNetworkError = error.isNoNetworkError

			if (!isNetworkError) {
				showBookingResultDialogAndDismiss(false, getString(R.string.edl_place_service_text))
			} else {
				InfoDialog.handleApiError(activity, error)
			}

		}
	}

	private fun bookEDLDropOffService() {
		Utils.nonNull(application)
		//trim the text
		val trimmedText = dropOffTextInput!!.text.toString().trim { it <= ' ' }
		//call edl service
		val edlRequest = BookableServiceFactory()
		edlRequest.createDropOffService(trimmedText, true)
		trackClick(getString(R.string.caldalin_click_edl_place_fragment_book))

		// The task is kept so onDetach can cancel it before its callback runs without an attached
		// fragment.
		bookTask = DI.get(EDLService::class.java).bookService(activity, edlRequest, edlDetails!!, onBookingServiceCallback)
	}

	/**
	 * Updates the screen because of a UI change and returns true if the data is validated and valid.
	 * @return valid
	 */
	private fun checkDropOffText(): Boolean {
		// This checks the trimmed length. An empty field gets the red border and blocks
		// booking.
		if (dropOffTextInput!!.text.toString().trim { it <= ' ' }.length > 0) {
			dropOffTextInput!!.setBackgroundResource(R.drawable.shape_border_round_corner)
			return true
		} else {
			dropOffTextInput!!.setBackgroundResource(R.drawable.shape_border_round_corner_red)
			return false
		}
	}

	/**
	 * Open terms dialog if book service options click
	 *
	 * @return OnClickListener
	 */
	private fun getOnTermsClickListener(): View.OnClickListener {
		return View.OnClickListener {
			// The dialog cannot be cancelled, so the user must press a button. OK only closes it,
			// and the book button runs the same validation as bookBtn.
			AlertDialog.Builder(context)
					.setTitle(getString(R.string.edl_desired_place_title))
					.setMessage(getString(R.string.edl_place_service_terms_message))
					.setCancelable(false)
					.setNeutralButton(R.string.button_ok, null)
					.setNegativeButton(getString(R.string.edl_btn_book_service),
							//when book button click
							object : DialogInterface.OnClickListener {
								override fun onClick(dialog: DialogInterface, which: Int) {
									onBookingAction()
								}

							})
					.setPositiveButton(getString(R.string.edl_btn_terms),
							//when terms button click
							object : DialogInterface.OnClickListener {
								override fun onClick(dialog: DialogInterface, which: Int) {
									openTermsFragment()
								}
							})
					.show()
		}
	}

	/**
	 * Validate input and book service if all correctly
	 */
	internal fun onBookingAction() {
		val isInputValid = validateAllAndUpdateUi()

		if (isInputValid) {
			bookEDLDropOffService()
		} else {
			InfoDialog.showAlertDialog(
					activity,
					getString(R.string.edl_booking_failure),
					getString(R.string.edl_missing_input))
		}
	}

	/**
	 * Open edl terms dialog
	 */
	internal fun openTermsFragment() {
		val termsFragment = WebViewFragment.instance(
				getString(R.string.edl_btn_terms),
				getString(R.string.url_edl_faq_term))
		showDialog(termsFragment)
	}

	/**
	 * Set screen components action
	 */
	private fun setViewAction() {
		// BookServiceButton action
		bookBtn!!.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				onBookingAction()
			}
		})
		//Drop Off Text Input action
		dropOffTextInput!!.addTextChangedListener(object : TextWatcher {

			override fun afterTextChanged(editable: Editable) {
				updateInputTextCounter()
			}

			override fun beforeTextChanged(
					s: CharSequence,
					start: Int,
					count: Int,
					after: Int) {

			}

			override fun onTextChanged(
					s: CharSequence,
					start: Int,
					before: Int,
					count: Int) {
			}
		})
		//Terms container action
		termsContainer!!.setOnClickListener(getOnTermsClickListener())
	}

	/**
	 * Set screen components and ui
	 *
	 * @param v View
	 */
	private fun setViewComponents(v: View) {
		dropOffTextInput = v.findViewById(R.id.edlPlaceTextInput)
		bookBtn = v.findViewById(R.id.btnBookService)
		inputCounter = v.findViewById(R.id.edlPlaceTextInputCounter)
		termsContainer = v.findViewById(R.id.placeTermsContainer)

		(v.findViewById<View>(R.id.listItemHeadline) as TextView).text =
				getString(R.string.edl_headline_place)

		// The TextWatcher only fires on changes, so the counter is filled here once for the
		// starting text.
		updateInputTextCounter()
	}

	private fun updateInputTextCounter() {
		val currentLength = dropOffTextInput!!.text.toString().length
		// rest is the limit minus the typed length. With a limit of 200 and 195 characters typed,
		// rest is 5.
		val rest = resources.getInteger(R.integer.edl_place_input_max_length) - currentLength

		inputCounter!!.text = getString(R.string.edl_place_input_counter, rest.toString())

		// The counter turns to the failure colour once 10 or fewer characters remain.
		val color = if (rest <= 10) R.color.failure else R.color.text_light
		inputCounter!!.setTextColor(resources.getColor(color))
	}


	/**
	 * Take data from UI, validate all and update UI where needed
	 *
	 * @return isInputDataValid: true if all data is ok
	 */
	private fun validateAllAndUpdateUi(): Boolean {
		return checkDropOffText()
	}


	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		Utils.nonNull(application)
		// Both arguments must be present. A missing "trackingItem" makes the cast of null to
		// TrackingItem throw.
		trackingItem = Utils.nonNull<Bundle>(arguments)
				.getSerializable("trackingItem") as TrackingItem

		edlDetails = Utils.nonNull(arguments!!
				.getSerializable("edlDetails")) as BookableDetails
	}

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?): View {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_edl_desired_place, container, false)
	}

	override fun onDetach() {
		super.onDetach()

		// Pending tasks are cancelled so their callbacks never call getString or activity on a
		// detached fragment.
		if (bookTask != null) bookTask!!.cancel()
		if (loadTask != null) loadTask!!.cancel()
	}

	override fun onStart() {
		super.onStart()
		val event = getString(R.string.caldalin_event_edl_place_fragment_start)
		trackPage(event)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		setTitle(getString(R.string.edl_desired_delivery_title))
		// The views must be looked up before setViewAction, which dereferences them with !!.
		setViewComponents(view)
		setViewAction()
	}

}
