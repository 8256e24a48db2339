/*
 * Lets the user size a parcel on one range bar that edits whichever side (length, width or height)
 * is active, derives a parcel class from the sides and the chosen target country, and enables
 * pricing only when the size rules hold. Class buttons load a class's default sides. The range bar
 * listener chains updateSideValue, calculateAndSetParcelClass and checkPriceButtonStatus, so every
 * slider move re-derives the class and re-validates. The target country list is loaded on each
 * resume, and the selected country changes the class lookup and the first class button. Views are
 * bound in onViewCreated, which must run before onActivityCreated seeds the initial values.
 */
package de.dallera.app.fragments.pricing

import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import de.dallera.app.R
import de.dallera.app.models.TargetCountryItem
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.parcel.ParcelClasses
import de.dallera.app.services.PricingService
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog
import de.dallera.app.widgets.rangebar.RangeBar

import kotlin.math.max
import kotlin.math.min

/**
 * Holds the current side values in centimetres; range bar index i stands for value i + 1, so every
 * side write converts with a minus one.
 */
class PricingListFragmentImpl : PricingListFragment() {

	/**
	 * Chooses which of the three side values the shared range bar reads and writes.
	 */
	private var activeSideButton = ActiveSideButton.SIDE_LENGTH
	private var currentParcelClass: ParcelClasses? = null
	private var targetCountriesTask: Task? = null
	/**
	 * Replaced on each country info click; the previous request is cancelled before the new one
	 * starts.
	 */
	private var countryInfoTask = Task()

	private var parcelScaleImage: ImageView? = null
	private var parcelScaleBackground: ImageView? = null

	private var classButtonHP: Button? = null
	private var classButtonS: Button? = null
	private var classButtonM: Button? = null
	private var classButtonL: Button? = null
	private var classButtonXL: Button? = null
	private var classButtonXXL: Button? = null

	/**
	 * Pixel sizes read from dimension resources in onViewCreated; the selected class button uses
	 * the primary size and every other button uses the secondary size.
	 */
	private var classPrimaryWidth = 0
	private var classPrimaryHeight = 0
	private var classSecondaryWidth = 0
	private var classSecondaryHeight = 0

	private var errorInfoButton: Button? = null

	private var rangeBar: RangeBar? = null

	private var currentLengthValue = 0
	private var currentWidthValue = 0
	private var currentHeightValue = 0

	private var adjustHandler: Handler? = null
	private var adjustThread: Runnable? = null

	/**
	 * Starts at the default country code, and may be overwritten once from the "countryCode"
	 * argument on the first country load.
	 */
	private var selectedCountryCode: String = PricingService.DEFAULT_COUNTY_CODE
	/**
	 * Becomes true after the first country load, so later loads keep the user's selection instead
	 * of rereading the argument.
	 */
	private var countryItemsLoaded = false
	private var targetCountrySpinner: Spinner? = null
	private var targetCountryInfoButton: Button? = null

	private var calculateButton: Button? = null

	private val pricingService: PricingService
		get() {
			Utils.nonNull(application)
			return application!!.pricingService
		}

	/**
	 * Longest side plus shortest side, or 0 if any side is 0; e.g. sides 60, 40 and 30 give 60 +
	 * 30 = 90. The class lookup and the total length limit both use this value.
	 */
	private val totalPackageDimensions: Int
		get() = if (currentLengthValue != 0 && currentHeightValue != 0 && currentWidthValue != 0)
			max(max(currentLengthValue, currentHeightValue), currentWidthValue) + min(min(currentLengthValue, currentHeightValue), currentWidthValue)
		else
			0

	// 1000 Milliliters = 1 Liter
	private val packageVolume: Int
		get() = currentLengthValue * currentHeightValue * currentWidthValue

	/**
	 * Integer division truncates, e.g. 450999 cm³ gives 450 litres.
	 */
	private val packageVolumeInLiter: Int
		get() = packageVolume / 1000

	enum class ActiveSideButton {
		SIDE_LENGTH,
		SIDE_WIDTH,
		SIDE_HEIGHT
	}

	/**
	 * Produces the shrinking repeat delay for press-and-hold: starting at 250 ms, each call lowers
	 * the delay by 10, giving 240, 230 and so on. The returned value is floored at 0, while the
	 * stored value may go negative.
	 */
	private class Delayer(private var delay: Int) {

		internal fun speedUpBy(i: Int): Int {
			delay -= i
			return if (delay < 0) 0 else delay
		}

	}

	/**
	 * Does nothing while the fragment is detached. Otherwise it maps the total length and country
	 * to a class, selects the matching button and shows that class's scale image. The image is
	 * hidden while any side is 0.
	 */
	private fun calculateAndSetParcelClass() {
		if (context != null) {
			val totalDimensions = totalPackageDimensions
			setCurrentParcelClass(ParcelClasses.getParcelClassByTotalLength(totalDimensions, selectedCountryCode))
			parcelScaleImage!!.setImageDrawable(ContextCompat.getDrawable(context!!, currentParcelClass!!.imageResID))
			parcelScaleImage!!.visibility = if (totalDimensions == 0) View.INVISIBLE else View.VISIBLE
		}
	}

	/**
	 * Each class button highlights itself and loads that class's default sides into the range bar.
	 * The first button's listener is replaced later by the country spinner.
	 */
	private fun setParcelButtonActions() {

		classButtonHP!!.setOnClickListener {
			setClassButtonSelected(classButtonHP)
			setSideDefaultValues(ParcelClasses.HP)
		}

		classButtonS!!.setOnClickListener {
			setClassButtonSelected(classButtonS)
			setSideDefaultValues(ParcelClasses.S)
		}

		classButtonM!!.setOnClickListener {
			setClassButtonSelected(classButtonM)
			setSideDefaultValues(ParcelClasses.M)
		}

		classButtonL!!.setOnClickListener {
			setClassButtonSelected(classButtonL)
			setSideDefaultValues(ParcelClasses.L)
		}

		classButtonXL!!.setOnClickListener {
			setClassButtonSelected(classButtonXL)
			setSideDefaultValues(ParcelClasses.XL)
		}

		classButtonXXL!!.setOnClickListener {
			setClassButtonSelected(classButtonXXL)
			setSideDefaultValues(ParcelClasses.XXL)
		}
	}

	/**
	 * Each side button makes its side the one the range bar edits, swaps the scale background,
	 * marks only itself as selected and moves the pin to that side's stored value (value minus one
	 * gives the index).
	 */
	private fun setSideButtonActions() {

		requireView().findViewById<Button>(R.id.packageLengthButton).setOnClickListener {
			activeSideButton = ActiveSideButton.SIDE_LENGTH
			setParcelScaleBackground(R.drawable.ic_parcel_class_scale_background_long)
			requireView().findViewById<Button>(R.id.packageLengthButton).isSelected = true
			requireView().findViewById<Button>(R.id.packageHeightButton).isSelected = false
			requireView().findViewById<Button>(R.id.packageWidthButton).isSelected = false
			rangeBar!!.setSeekPinByIndex(currentLengthValue - 1)
		}

		requireView().findViewById<Button>(R.id.packageWidthButton).setOnClickListener {
			activeSideButton = ActiveSideButton.SIDE_WIDTH
			setParcelScaleBackground(R.drawable.ic_parcel_class_scale_background_middle)
			requireView().findViewById<Button>(R.id.packageLengthButton).isSelected = false
			requireView().findViewById<Button>(R.id.packageHeightButton).isSelected = false
			requireView().findViewById<Button>(R.id.packageWidthButton).isSelected = true
			rangeBar!!.setSeekPinByIndex(currentWidthValue - 1)
		}

		requireView().findViewById<Button>(R.id.packageHeightButton).setOnClickListener {
			activeSideButton = ActiveSideButton.SIDE_HEIGHT
			setParcelScaleBackground(R.drawable.ic_parcel_class_scale_background_short)
			requireView().findViewById<Button>(R.id.packageLengthButton).isSelected = false
			requireView().findViewById<Button>(R.id.packageHeightButton).isSelected = true
			requireView().findViewById<Button>(R.id.packageWidthButton).isSelected = false
			rangeBar!!.setSeekPinByIndex(currentHeightValue - 1)
		}
	}

	private fun setParcelScaleBackground(imageId: Int) {
		if (context != null)
			parcelScaleBackground!!.setImageDrawable(ContextCompat.getDrawable(context!!, imageId))
	}

	/**
	 * Resets all six buttons to the small style first, so exactly one button ends up enlarged. A
	 * null argument leaves every button small.
	 */
	private fun setClassButtonSelected(classButton: Button?) {
		val params = LinearLayout.LayoutParams(classPrimaryWidth, classPrimaryHeight)

		setClassButtonDeselected(classButtonHP!!)
		setClassButtonDeselected(classButtonS!!)
		setClassButtonDeselected(classButtonM!!)
		setClassButtonDeselected(classButtonL!!)
		setClassButtonDeselected(classButtonXL!!)
		setClassButtonDeselected(classButtonXXL!!)

		classButton?.apply {
			isSelected = true
			textSize = 28f
			layoutParams = params
		}

	}

	private fun setClassButtonDeselected(classButton: Button) {
		val params = LinearLayout.LayoutParams(classSecondaryWidth, classSecondaryHeight)

		classButton.apply {
			layoutParams = params
			isSelected = false
			textSize = 20f
		}
	}

	/**
	 * Re-runs the full validation, which also refreshes the error text and the info button as a
	 * side effect.
	 */
	private fun checkPriceButtonStatus() {
		calculateButton!!.isEnabled = hasValidConstraints()
	}

	/**
	 * The checks run in a fixed order and each failing check overwrites the error text, so the
	 * last failing check decides the message shown. The info button listener is cleared first;
	 * only the volume, XXL and total length checks set it again, so the button shows only when one
	 * of those failed.
	 */
	private fun hasValidConstraints(): Boolean {
		errorInfoButton!!.setOnClickListener(null)
		var isValid = true

		if (currentParcelClass == ParcelClasses.DEFAULT) {
			requireView().findViewById<TextView>(R.id.errorText).text = getString(R.string.message_error_pricing_no_class_chosen)
			isValid = false
		}

		if (currentLengthValue == 0 || currentHeightValue == 0 || currentWidthValue == 0) {
			requireView().findViewById<TextView>(R.id.errorText).text = getString(R.string.message_error_pricing_minimum_lenght)
			isValid = false
		}

		// Dimensions are in cm, so cm³ equal millilitres. Sides of at most 200 give at most
		// 8,000,000, which fits in an Int. The message shows the truncated litres plus one; e.g.
		// 100 × 100 × 46 = 460000 shows 461.
		if (packageVolume > MAX_PARCEL_VOLUME_IN_MILLI) {
			requireView().findViewById<TextView>(R.id.errorText).text = getString(R.string.message_error_pricing_volume_exceeded, MAX_PARCEL_VOLUME_IN_LITER, packageVolumeInLiter + 1)
			errorInfoButton!!.setOnClickListener(getVolumeErrorClickListener())
			isValid = false
		}

		// The XXL class needs exactly two sides of at most 50 cm. For example, 120/50/40 counts 2
		// and passes, while 120/60/40 counts 1 and fails.
		if (currentParcelClass == ParcelClasses.XXL) {
			var constraintLimit = 0

			if (currentHeightValue <= XXL_CLASS_SHORT_LENGTH_CONSTRAINT)
				constraintLimit++

			if (currentLengthValue <= XXL_CLASS_SHORT_LENGTH_CONSTRAINT)
				constraintLimit++

			if (currentWidthValue <= XXL_CLASS_SHORT_LENGTH_CONSTRAINT)
				constraintLimit++

			if (constraintLimit != 2) {
				requireView().findViewById<TextView>(R.id.errorText).text = getString(R.string.message_error_pricing_xxl_rule)
				errorInfoButton!!.setOnClickListener(getXxlConditionErrorClickListener())
				isValid = false
			}
		}

		if (totalPackageDimensions > MAX_TOTAL_LENGTH) {
			requireView().findViewById<TextView>(R.id.errorText).text = getString(R.string.message_error_pricing_invalid_class)
			errorInfoButton!!.setOnClickListener(getLengthErrorClickListener())
			isValid = false
		}

		requireView().findViewById<TextView>(R.id.errorText).visibility = if (isValid) View.INVISIBLE else View.VISIBLE

		// The button's visibility depends only on whether one of the checks above attached a
		// listener.
		errorInfoButton!!.visibility = if (errorInfoButton!!.hasOnClickListeners()) View.VISIBLE else View.INVISIBLE

		return isValid
	}

	/**
	 * Handles every touch event on the increment and decrement buttons. ACTION_DOWN posts the
	 * repeating runnable at once, and ACTION_UP or ACTION_CANCEL removes it. Returning false
	 * leaves the event unconsumed, so the view's own handling still runs.
	 */
	private fun getAdjustTouchListener(adjustBy: Int): View.OnTouchListener {
		return View.OnTouchListener { _, motionEvent ->

			if (adjustHandler == null)
				adjustHandler = Handler()

			// Creates the runnable only when none exists, so repeated events during one press keep
			// a single repeater and a single Delayer.
			adjustBy(adjustBy)

			if (motionEvent.action == MotionEvent.ACTION_DOWN)
				startAdjusting(adjustThread, 0)
			else if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL)
				stopAdjusting()

			false
		}
	}

	/**
	 * The runnable steps the range bar by adjustBy and then reposts itself with a shorter delay
	 * each time, so holding a button speeds up. Each press gets a fresh Delayer because
	 * stopAdjusting clears adjustThread.
	 */
	private fun adjustBy(adjustBy: Int) {
		if (adjustThread != null) return

		val delayer = Delayer(250)

		adjustThread = object : Runnable {
			override fun run() {
				val adjustedValue = rangeBar!!.rightIndex + 1 + adjustBy

				// Clamps the target value to the range 1 to MAX_TOTAL_LENGTH. For example, at
				// index 49 (value 50) with +1 the target is 51, which is index 50. A value of 201
				// pins to index 199, and 0 pins to index 0.
				rangeBar!!.setSeekPinByIndex(if (adjustedValue > MAX_TOTAL_LENGTH) MAX_TOTAL_LENGTH - 1 else if (adjustedValue < 1) 0 else adjustedValue - 1)
				startAdjusting(this, delayer.speedUpBy(10))
			}
		}
	}

	/**
	 * Posts the runnable only when both it and the handler exist; after stopAdjusting this does
	 * nothing.
	 */
	private fun startAdjusting(thread: Runnable?, delay: Int) {
		thread?.let {
			adjustHandler?.let {
				it.postDelayed(thread, delay.toLong())
			}
		}
	}

	/**
	 * Clearing both fields makes the next ACTION_DOWN build a new handler and a new runnable with
	 * a reset delay.
	 */
	private fun stopAdjusting() {
		adjustThread?.let { thread ->
			adjustHandler?.let {
				it.removeCallbacks(thread)
			}
		}

		adjustThread = null
		adjustHandler = null
	}

	/**
	 * The class is stored before the button lookup, so even an unhandled class value updates
	 * currentParcelClass while leaving the buttons unchanged.
	 */
	private fun setCurrentParcelClass(newClass: ParcelClasses) {
		currentParcelClass = newClass

		var targetClassButton: Button? = null

		when (newClass) {
			// HP and XS share the first button, whose label and action follow the selected
			// country.
			ParcelClasses.HP, ParcelClasses.XS -> targetClassButton = classButtonHP

			ParcelClasses.S -> targetClassButton = classButtonS

			ParcelClasses.M -> targetClassButton = classButtonM

			ParcelClasses.L -> targetClassButton = classButtonL

			ParcelClasses.XL -> targetClassButton = classButtonXL

			ParcelClasses.XXL -> targetClassButton = classButtonXXL

			// A null target deselects every button.
			ParcelClasses.DEFAULT -> targetClassButton = null

			else -> return
		}

		setClassButtonSelected(targetClassButton)
	}

	/**
	 * The right thumb's value is a string; it is parsed and written to the active side before the
	 * class and the validity are recomputed.
	 */
	private fun getRangeBarChangeListener(): RangeBar.OnRangeBarChangeListener {
		return RangeBar.OnRangeBarChangeListener { rangeBar, leftThumbIndex, rightThumbIndex, leftThumbValue, rightThumbValue ->
			val rangeValue = Integer.parseInt(rightThumbValue)
			updateSideValue(rangeValue)
			calculateAndSetParcelClass()
			checkPriceButtonStatus()
		}
	}

	/**
	 * The explanation differs for the default country and for every other country.
	 */
	private fun getLengthErrorClickListener(): View.OnClickListener {
		return View.OnClickListener {
			InfoDialog.showAlertDialog(
					context,
					getString(R.string.parcel_class_info_title_parcel_size),
					getString(if (selectedCountryCode != PricingService.DEFAULT_COUNTY_CODE) R.string.parcel_class_info_text_parcel_size_international else R.string.parcel_class_info_text_parcel_size_national)
			)
		}
	}

	private fun getVolumeErrorClickListener(): View.OnClickListener {
		return View.OnClickListener {
			InfoDialog.showAlertDialog(
					context,
					getString(R.string.parcel_class_info_title_volume),
					getString(R.string.parcel_class_info_text_volume, MAX_PARCEL_VOLUME_IN_LITER)
			)
		}
	}

	private fun getXxlConditionErrorClickListener(): View.OnClickListener {
		return View.OnClickListener {
			InfoDialog.showAlertDialog(
					context,
					getString(R.string.parcel_class_info_title_parcel_class),
					getString(R.string.parcel_class_info_text_parcel_class, XXL_CLASS_SHORT_LENGTH_CONSTRAINT)
			)
		}
	}

	/**
	 * The spinner stays disabled until the load finishes with either a result or an error.
	 */
	private fun loadTargetCountryItems() {
		targetCountrySpinner!!.isEnabled = false
		// Errors fall back to a placeholder list and also go to the shared API error handler.
		targetCountriesTask = pricingService.getTargetCountryItemsInBackground(null, object: ResultOrErrorCallback<List<TargetCountryItem>, RestError<HermesValidationError>> {
			override fun onError(error: RestError<HermesValidationError>) {
				setTargetCountryItems(null)
				InfoDialog.handleApiError(activity, error)
			}

			override fun onResult(result: List<TargetCountryItem>?) {
				// A result that is null or not a MutableList becomes null, which selects the
				// placeholder list.
				setTargetCountryItems(result as? MutableList<TargetCountryItem>)
			}

		})
	}

	private fun setTargetCountryItems(items: List<TargetCountryItem>?) {
		// A null or empty list is replaced by a single "-" item with an empty code, so the spinner
		// is never empty.
		val countries: List<TargetCountryItem> = if (items == null || items.size == 0) {
			val defaultList = ArrayList<TargetCountryItem>()
			defaultList.add(TargetCountryItem("-", ""))

			defaultList
		} else
			items
		// Skips all spinner work once the fragment has no activity.
		if (activity == null) return

		targetCountrySpinner!!.adapter = createAdapter(countries)
		targetCountrySpinner!!.isEnabled = true

		var start = 0

		// A "countryCode" argument sets the selection on the first load; later loads keep the
		// selected country. If no item has that code, the spinner starts at index 0 while
		// selectedCountryCode keeps that value.
		if (arguments != null || countryItemsLoaded) {
			if (!countryItemsLoaded)
				selectedCountryCode = arguments!!.getString("countryCode", PricingService.DEFAULT_COUNTY_CODE)
			for (i in 0 until countries.size) {
				if (selectedCountryCode == countries[i].countryCode) {
					start = i
					break
				}
			}
		}
		countryItemsLoaded = true

		// Picking a country stores its code, relabels the first class button and rebinds its click
		// to the matching small class: XS for any non-default country and HP for the default one.
		// It then re-derives the class, because the class lookup depends on the country.
		targetCountrySpinner?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
				selectedCountryCode = (targetCountrySpinner?.getItemAtPosition(position) as TargetCountryItem).countryCode!!
				if (selectedCountryCode != PricingService.DEFAULT_COUNTY_CODE) {
					this@PricingListFragmentImpl.classButtonHP?.setOnClickListener {
						setClassButtonSelected(this@PricingListFragmentImpl.classButtonHP)
						setSideDefaultValues(ParcelClasses.XS)
						this@PricingListFragmentImpl.classButtonHP?.text = ParcelClasses.XS.classId
					}
					this@PricingListFragmentImpl.classButtonHP?.text = ParcelClasses.XS.classId
				} else {
					this@PricingListFragmentImpl.classButtonHP?.setOnClickListener {
						setClassButtonSelected(this@PricingListFragmentImpl.classButtonHP)
						setSideDefaultValues(ParcelClasses.HP)
						this@PricingListFragmentImpl.classButtonHP?.text = ParcelClasses.HP.classId
					}
					this@PricingListFragmentImpl.classButtonHP?.text = ParcelClasses.HP.classId
				}
				calculateAndSetParcelClass()
			}

			override fun onNothingSelected(parent: AdapterView<*>) {

			}
		})

		// Setting the selection can call onItemSelected, which applies the country rules to the
		// first class button.
		targetCountrySpinner!!.setSelection(start)
	}

	/**
	 * Uses the app's layout for the closed spinner and the platform's dropdown layout for the open
	 * list.
	 */
	private fun createAdapter(list: List<TargetCountryItem>): SpinnerAdapter {
		Utils.nonNull(activity)

		val adapter = ArrayAdapter(
				activity!!,
				R.layout.spinner_item,
				list
		)
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

		return adapter
	}

	/**
	 * Writes all three sides from the class, then moves the pin to whichever side is active.
	 */
	private fun setSideDefaultValues(parcelClass: ParcelClasses) {
		setLongSideValue(parcelClass.length)
		setMiddleSideValue(parcelClass.width)
		setShortSideValue(parcelClass.height)

		rangeBar!!.setSeekPinByIndex((when (activeSideButton) {
			PricingListFragmentImpl.ActiveSideButton.SIDE_LENGTH -> currentLengthValue
			PricingListFragmentImpl.ActiveSideButton.SIDE_WIDTH -> currentWidthValue
			PricingListFragmentImpl.ActiveSideButton.SIDE_HEIGHT -> currentHeightValue
		} - 1))
	}

	/**
	 * The first five characters (the label part) are drawn at 0.8 size and the rest, including the
	 * value, at 1.3 size. The split is a fixed count, so it matches the label only when the label
	 * string has that many characters. The same pattern uses 6 in setMiddleSideValue and 4 in
	 * setShortSideValue.
	 */
	private fun setLongSideValue(value: Int) {
		val concatenatedCentiLiteralValue = getString(R.string.label_length) + "\n" + value + " cm"
		val spannableString = SpannableString(concatenatedCentiLiteralValue)
		spannableString.setSpan(RelativeSizeSpan(0.8f), 0, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
		spannableString.setSpan(RelativeSizeSpan(1.3f), 5, concatenatedCentiLiteralValue.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

		currentLengthValue = value
		requireView().findViewById<Button>(R.id.packageLengthButton).text = spannableString
	}

	private fun setMiddleSideValue(value: Int) {
		val concatenatedCentiLiteralValue = getString(R.string.label_width) + "\n" + value + " cm"
		val spannableString = SpannableString(concatenatedCentiLiteralValue)
		spannableString.setSpan(RelativeSizeSpan(0.8f), 0, 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
		spannableString.setSpan(RelativeSizeSpan(1.3f), 6, concatenatedCentiLiteralValue.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

		currentWidthValue = value
		requireView().findViewById<Button>(R.id.packageWidthButton).text = spannableString
	}

	private fun setShortSideValue(value: Int) {
		val concatenatedCentiLiteralValue = getString(R.string.label_height) + "\n" + value + " cm"
		val spannableString = SpannableString(concatenatedCentiLiteralValue)
		spannableString.setSpan(RelativeSizeSpan(0.8f), 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
		spannableString.setSpan(RelativeSizeSpan(1.3f), 4, concatenatedCentiLiteralValue.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

		currentHeightValue = value
		requireView().findViewById<Button>(R.id.packageHeightButton).text = spannableString

	}

	/**
	 * Routes a range bar value to the side chosen by activeSideButton.
	 */
	private fun updateSideValue(value: Int) {
		when (activeSideButton) {
			PricingListFragmentImpl.ActiveSideButton.SIDE_LENGTH -> setLongSideValue(value)
			PricingListFragmentImpl.ActiveSideButton.SIDE_WIDTH -> setMiddleSideValue(value)
			PricingListFragmentImpl.ActiveSideButton.SIDE_HEIGHT -> setShortSideValue(value)
		}
	}

	private fun setAdjustButtonActions(view: View) {
		view.findViewById<ImageButton>(R.id.buttonRangeDecrement).setOnTouchListener(getAdjustTouchListener(-1))
		view.findViewById<ImageButton>(R.id.buttonRangeIncrement).setOnTouchListener(getAdjustTouchListener(1))
	}

	/**
	 * Starts with the first class's defaults and the length side marked as selected, matching the
	 * initial activeSideButton.
	 */
	private fun initSideValues() {
		setClassButtonSelected(classButtonHP)
		setSideDefaultValues(ParcelClasses.HP)

		requireView().findViewById<Button>(R.id.packageLengthButton).isSelected = true
	}

	/**
	 * Does nothing without callbacks. If the spinner item is not a TargetCountryItem, it falls
	 * back to the default code and the localized default country name. Note the argument order:
	 * width, height, length.
	 */
	private fun onShowPriceDetails() {
		if (callbacks != null) {
			val item = targetCountrySpinner!!.selectedItem as? TargetCountryItem
			var countryCode: String? = PricingService.DEFAULT_COUNTY_CODE
			var countryName: String? = getString(R.string.parcel_class_default_country)
			if (item != null) {
				countryCode = item.countryCode
				countryName = item.name
			}

			callbacks!!.onCalculate(currentWidthValue, currentHeightValue, currentLengthValue, countryCode!!, countryName!!)
		}
	}

	private fun getPriceButtonClickListener(): View.OnClickListener {
		return View.OnClickListener { onShowPriceDetails() }
	}

	/**
	 * Cancels any earlier request before starting a new one.
	 */
	private fun onCountryInfoClicked() {
		countryInfoTask.cancel()
		countryInfoTask = pricingService.getCountryInfoInBackground(object: ResultOrErrorCallback<String, RestError<HermesValidationError>> {
			override fun onError(error: RestError<HermesValidationError>) {
				// onResult(null) shows no dialog, so on error only the API error handler reports
				// the problem.
				onResult(null)
				InfoDialog.handleApiError(activity, error)
			}

			override fun onResult(result: String?) {
				val title = getString(R.string.pricing_info_countries)

				result?.let {
					InfoDialog.showAlertDialog(activity, title, it)
				}
			}
		})
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_pricing_list_v2, container, false)
	}

	/**
	 * Runs after onViewCreated, so the views and button sizes are already set. The pins are put at
	 * index 0 before the defaults are applied and the calculate button state is set.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		rangeBar!!.setRangePinsByIndices(0, 0)
		initSideValues()
		checkPriceButtonStatus()
	}

	/**
	 * Reloads the country list on every resume; onPause cancels that load.
	 */
	override fun onResume() {
		super.onResume()
		loadTargetCountryItems()
	}

	override fun onStart() {
		super.onStart()
		trackPage("pricing")
	}

	override fun onPause() {
		super.onPause()
		targetCountriesTask!!.cancel()
		countryInfoTask.cancel()
	}

	/**
	 * Binds all views and listeners. The class button sizes are read here, before
	 * onActivityCreated first resizes the buttons.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		setTutorialEnable(false)

		setTitle(getString(R.string.fragment_title_pricing))

		parcelScaleImage = requireView().findViewById(R.id.parcelClassScaleImage)
		parcelScaleBackground = requireView().findViewById(R.id.parcelClassScaleBackground)

		classButtonHP = requireView().findViewById(R.id.buttonHp)
		classButtonS = requireView().findViewById(R.id.buttonS)
		classButtonM = requireView().findViewById(R.id.buttonM)
		classButtonL = requireView().findViewById(R.id.buttonL)
		classButtonXL = requireView().findViewById(R.id.buttonXl)
		classButtonXXL = requireView().findViewById(R.id.buttonXxl)

		setParcelButtonActions()
		setSideButtonActions()

		errorInfoButton = requireView().findViewById(R.id.parcelErrorInfoButton)

		rangeBar = requireView().findViewById(R.id.parcelClassRangeBar)
		rangeBar!!.setOnRangeBarChangeListener(getRangeBarChangeListener())
		setAdjustButtonActions(view)

		targetCountrySpinner = requireView().findViewById(R.id.targetCountries)
		targetCountryInfoButton = requireView().findViewById(R.id.targetCountriesInfoButton)

		calculateButton = requireView().findViewById<View>(R.id.buttonCalculate) as Button
		calculateButton!!.setOnClickListener(getPriceButtonClickListener())

		classPrimaryWidth = resources.getDimension(R.dimen.parcel_class_primary_width).toInt()
		classPrimaryHeight = resources.getDimension(R.dimen.parcel_class_primary_height).toInt()
		classSecondaryWidth = resources.getDimension(R.dimen.parcel_class_secondary_width).toInt()
		classSecondaryHeight = resources.getDimension(R.dimen.parcel_class_secondary_height).toInt()

		targetCountryInfoButton!!.setOnClickListener { onCountryInfoClicked() }
	}

	companion object {
		const val START_INDEX = 1

		const val XXL_CLASS_SHORT_LENGTH_CONSTRAINT = 50
		/**
		 * Also serves as the range bar's upper value: the adjust buttons clamp to index
		 * MAX_TOTAL_LENGTH - 1.
		 */
		private const val MAX_TOTAL_LENGTH = 200
		private const val MAX_PARCEL_VOLUME_IN_LITER = 450
		// 1000 Milliliters = 1 Liter
		private const val MAX_PARCEL_VOLUME_IN_MILLI = MAX_PARCEL_VOLUME_IN_LITER * 1000
	}
}
