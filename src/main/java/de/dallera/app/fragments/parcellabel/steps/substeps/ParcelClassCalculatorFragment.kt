/*
 * Lets the user size a parcel using three side buttons, a single-pin range bar and hold-to-repeat
 * step buttons. It works out a parcel class for the chosen destination country and returns the
 * three side values as a ParcelDimension to the target fragment. Each side change flows through
 * updateSideValue into the current* fields. calculateAndSetParcelClass then picks and highlights a
 * class button, and checkPriceButtonStatus enables the calculate button only when every constraint
 * passes. Tapping a class button works the other way, writing that class's default sides and
 * moving the pin; country data loads through PricingService tasks that are cancelled in onPause
 * and reloaded in onResume if the spinner never got items.
 */
package de.dallera.app.fragments.parcellabel.steps.substeps

import android.content.Intent
import android.net.Uri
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
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import de.dallera.app.R
import de.dallera.app.fragments.ResultDialogFragment
import de.dallera.app.models.TargetCountryItem
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.parcel.ParcelClasses
import de.dallera.app.models.parcel.ParcelDimension
import de.dallera.app.services.PricingService
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog
import de.dallera.app.widgets.rangebar.RangeBar
import java.util.ArrayList

/**
 * Views are bound in onViewCreated, and onActivityCreated uses rangeBar and the class buttons, so
 * its setup must run after view creation.
 */
class ParcelClassCalculatorFragment : ResultDialogFragment() {

    private lateinit var classButtonXXL: Button
    private lateinit var classButtonXL: Button
    private lateinit var classButtonL: Button
    private lateinit var classButtonM: Button
    private lateinit var classButtonS: Button
    private lateinit var classButtonHP: Button
    private lateinit var errorInfoButton: Button
    private lateinit var parcelScaleImage: ImageView
    private lateinit var parcelScaleBackground: ImageView
    /**
     * Chooses which of the three current* sides range bar moves write to; the side buttons switch
     * it.
     */
    private var activeSideButton: ActiveSideButton = ActiveSideButton.SIDE_LENGTH
    /**
     * Both are null whenever no adjust button is held; stopAdjusting clears them and
     * getAdjustTouchListener recreates the handler on the next touch.
     */
    private var adjustHandler: Handler? = null
    private var adjustThread: Runnable? = null
    /**
     * Stays null until calculateAndSetParcelClass first runs; hasValidConstraints compares it by
     * equality, so null fails none of its class checks.
     */
    private var currentParcelClass: ParcelClasses? = null
    /**
     * Side values in centimetres; the range bar pin index is always the value minus START_INDEX,
     * so 60 cm sits at index 59.
     */
    private var currentLengthValue: Int = 0
    private var currentWidthValue: Int = 0
    private var currentHeightValue: Int = 0
    private lateinit var rangeBar: RangeBar
    private lateinit var calculateButton: Button
    /**
     * Starts as an empty Task so onPause and onCountryInfoClicked can cancel it before any request
     * was made.
     */
    private var countryInfoTask: Task = Task()
    private lateinit var targetCountriesTask: Task
    /**
     * Sizes of the selected (primary) and unselected (secondary) class buttons, read from
     * dimension resources in onViewCreated; setClassButtonSelected needs them set first.
     */
    private var classPrimaryWidth: Int = 0
    private var classPrimaryHeight: Int = 0
    private var classSecondaryWidth: Int = 0
    private var classSecondaryHeight: Int = 0
    private lateinit var targetCountryInfoButton: Button
    /**
     * Set in onPause when the spinner still has no adapter, so onResume retries the country load
     * once.
     */
    private var reloadTargetCountries = false

    lateinit var targetCountrySpinner: Spinner
    /**
     * Replaced by the fragment argument and then by each spinner selection; compared with
     * PricingService.DEFAULT_COUNTY_CODE to tell national from international pricing.
     */
    var selectedCountryCode: String? = PricingService.DEFAULT_COUNTY_CODE

    private enum class ActiveSideButton {
        SIDE_LENGTH,
        SIDE_WIDTH,
        SIDE_HEIGHT
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pricing_list_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTutorialEnable(false)

        val title = getString(R.string.fragment_title_pricing)
        setTitle(title)

        parcelScaleImage = requireView().findViewById<ImageView>(R.id.parcelClassScaleImage)

        parcelScaleBackground = requireView().findViewById<ImageView>(R.id.parcelClassScaleBackground)

        classButtonHP = requireView().findViewById<Button>(R.id.buttonHp)
        classButtonS = requireView().findViewById<Button>(R.id.buttonS)
        classButtonM = requireView().findViewById<Button>(R.id.buttonM)
        classButtonL = requireView().findViewById<Button>(R.id.buttonL)
        classButtonXL = requireView().findViewById<Button>(R.id.buttonXl)
        classButtonXXL = requireView().findViewById<Button>(R.id.buttonXxl)

        setParcelButtonActions()
        setSideButtonActions()

        errorInfoButton = requireView().findViewById<Button>(R.id.parcelErrorInfoButton)

        rangeBar = requireView().findViewById<RangeBar>(R.id.parcelClassRangeBar)
        rangeBar.setOnRangeBarChangeListener(rangeBarChangeListener)

        setAdjustButtonActions(view)

        targetCountrySpinner = requireView().findViewById<Spinner>(R.id.targetCountries)
        targetCountryInfoButton = requireView().findViewById<Button>(R.id.targetCountriesInfoButton)

        calculateButton = requireView().findViewById<Button>(R.id.buttonCalculate)
        calculateButton.setOnClickListener(priceButtonClickListener)
        calculateButton.setText(R.string.button_choose_class)

        // getDimension returns pixels as a Float; toInt truncates any fraction.
        classPrimaryWidth = resources.getDimension(R.dimen.parcel_class_primary_width).toInt()
        classPrimaryHeight = resources.getDimension(R.dimen.parcel_class_primary_height).toInt()
        classSecondaryWidth = resources.getDimension(R.dimen.parcel_class_secondary_width).toInt()
        classSecondaryHeight = resources.getDimension(R.dimen.parcel_class_secondary_height).toInt()

        targetCountryInfoButton.setOnClickListener {
            onCountryInfoClicked()
        }
    }

    private fun setSideButtonActions() {
        // Each side button marks itself active and shows the matching scale background (long,
        // middle, short). It leaves exactly one of the three buttons selected and moves the pin to
        // that side's stored value.
        requireView().findViewById<Button>(R.id.packageLengthButton)
            .setOnClickListener {
                activeSideButton = ActiveSideButton.SIDE_LENGTH
                setParcelScaleBackground(R.drawable.ic_parcel_class_scale_background_long)
                requireView().findViewById<Button>(R.id.packageLengthButton).setSelected(true)
                requireView().findViewById<Button>(R.id.packageHeightButton).setSelected(false)
                requireView().findViewById<Button>(R.id.packageWidthButton).setSelected(false)
                // The index is the value minus one; a 60 cm length puts the pin at index 59.
                rangeBar.setSeekPinByIndex(currentLengthValue - 1)
            }

        requireView().findViewById<Button>(R.id.packageHeightButton)
            .setOnClickListener {
                activeSideButton = ActiveSideButton.SIDE_HEIGHT
                setParcelScaleBackground(R.drawable.ic_parcel_class_scale_background_short)
                requireView().findViewById<Button>(R.id.packageLengthButton).setSelected(false)
                requireView().findViewById<Button>(R.id.packageHeightButton).setSelected(true)
                requireView().findViewById<Button>(R.id.packageWidthButton).setSelected(false)
                rangeBar.setSeekPinByIndex(currentHeightValue - 1)
            }

        requireView().findViewById<Button>(R.id.packageWidthButton)
            .setOnClickListener {
                activeSideButton = ActiveSideButton.SIDE_WIDTH
                setParcelScaleBackground(R.drawable.ic_parcel_class_scale_background_middle)
                requireView().findViewById<Button>(R.id.packageLengthButton).setSelected(false)
                requireView().findViewById<Button>(R.id.packageHeightButton).setSelected(false)
                requireView().findViewById<Button>(R.id.packageWidthButton).setSelected(true)
                rangeBar.setSeekPinByIndex(currentWidthValue - 1)
            }
    }

    private fun setParcelButtonActions() {
        // Each class button highlights itself and loads that class's default sides. The HP
        // listener is replaced in onItemSelected once a country is chosen.
        classButtonHP.setOnClickListener {
            setClassButtonSelected(classButtonHP)
            setSideDefaultValues(ParcelClasses.HP)
        }

        classButtonS.setOnClickListener {
            setClassButtonSelected(classButtonS)
            setSideDefaultValues(ParcelClasses.S)
        }

        classButtonM.setOnClickListener {
            setClassButtonSelected(classButtonM)
            setSideDefaultValues(ParcelClasses.M)
        }

        classButtonL.setOnClickListener {
            setClassButtonSelected(classButtonL)
            setSideDefaultValues(ParcelClasses.L)
        }

        classButtonXL.setOnClickListener {
            setClassButtonSelected(classButtonXL)
            setSideDefaultValues(ParcelClasses.XL)
        }

        classButtonXXL.setOnClickListener {
            setClassButtonSelected(classButtonXXL)
            setSideDefaultValues(ParcelClasses.XXL)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The pin is reset to index 0 first, then initSideValues loads the HP defaults and moves
        // the pin to the length value.
        rangeBar.setRangePinsByIndices(0, 0)

        initSideValues()
        // Country loading is asynchronous, so checkPriceButtonStatus here judges the HP defaults
        // before any country-specific class is computed; it runs again after a country is
        // selected.
        loadTargetCountryItems()
        checkPriceButtonStatus()
    }

    // Longest side plus shortest side; 0 while any side is unset.
    private fun getTotalPackageDimensions(): Int {
        if (currentLengthValue == 0 || currentHeightValue == 0 || currentWidthValue == 0)
            return 0
        // Example: sides 60, 30 and 15 give 60 + 15 = 75; the middle side plays no part.
        return maxOf(currentLengthValue, currentHeightValue, currentWidthValue) +
            minOf(currentLengthValue, currentHeightValue, currentWidthValue)
    }

    private fun getPackageVolume(): Int {
        // Sides are in cm, so this is cubic centimetres; 40 × 30 × 20 gives 24000.
        return currentLengthValue * currentHeightValue * currentWidthValue
    }

    private fun getPackageVolumeInLiter(): Int {
        // Integer division truncates, so 480500 becomes 480.
        return getPackageVolume() / 1000
    }

    private fun updateSideValue(value: Int) {
        // Length goes to the long-side label, width to the middle and height to the short; each
        // setter also stores the value.
        when (activeSideButton) {
            ActiveSideButton.SIDE_LENGTH -> setLongSideValue(value)
            ActiveSideButton.SIDE_WIDTH -> setMiddleSideValue(value)
            ActiveSideButton.SIDE_HEIGHT -> setShortSideValue(value)
        }
    }

    private fun setLongSideValue(value: Int) {
        // The label is the localized name, a line break, then the value with cm. The first five
        // characters get 0.8 size, and the rest, including the number, 1.3 size.
        val label = getString(R.string.label_length) + "\n" + value + " cm"
        val sp = SpannableString(label)
        sp.setSpan(
            RelativeSizeSpan(0.8f),
            0,
            5,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        sp.setSpan(
            RelativeSizeSpan(1.3f),
            5,
            label.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        // The stored value is updated here, and only the field for this side changes.
        currentLengthValue = value
        val lengthButton = requireView().findViewById<Button>(R.id.packageLengthButton)
        lengthButton.text = sp
    }

    private fun setMiddleSideValue(value: Int) {
        // Same layout as setLongSideValue, with the smaller size covering the first six
        // characters.
        val label = getString(R.string.label_width) + "\n" + value + " cm"
        val sp = SpannableString(label)
        sp.setSpan(
            RelativeSizeSpan(0.8f),
            0,
            6,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        sp.setSpan(
            RelativeSizeSpan(1.3f),
            6,
            label.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        currentWidthValue = value
        val widthButton = requireView().findViewById<Button>(R.id.packageWidthButton)
        widthButton.text = sp
    }

    private fun setShortSideValue(value: Int) {
        // Same layout again, with the smaller size covering the first four characters.
        val label = getString(R.string.label_height) + "\n" + value + " cm"
        val sp = SpannableString(label)
        sp.setSpan(
            RelativeSizeSpan(0.8f),
            0,
            4,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        sp.setSpan(
            RelativeSizeSpan(1.3f),
            4,
            label.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        currentHeightValue = value
        val heightButton = requireView().findViewById<Button>(R.id.packageHeightButton)
        heightButton.text = sp
    }

    private fun setClassButtonDeselected(button: Button) {
        // Unselected class buttons get the secondary size and 20-point text.
        val layoutparams = LinearLayout.LayoutParams(classSecondaryWidth, classSecondaryHeight)
        button.setLayoutParams(layoutparams)
        button.setSelected(false)
        button.setTextSize(20.0f)
    }

    internal fun setClassButtonSelected(button: Button?) {
        // Every class button is first reset to the unselected look, so at most one stays enlarged;
        // a null button leaves all six unselected.
        val layoutparams = LinearLayout.LayoutParams(classPrimaryWidth, classPrimaryHeight)
        setClassButtonDeselected(classButtonHP)
        setClassButtonDeselected(classButtonS)
        setClassButtonDeselected(classButtonM)
        setClassButtonDeselected(classButtonL)
        setClassButtonDeselected(classButtonXL)
        setClassButtonDeselected(classButtonXXL)
        if (button != null) {
            button.setSelected(true)
            button.setTextSize(28.0f)
            button.setLayoutParams(layoutparams)
        }
    }

    internal fun calculateAndSetParcelClass() {
        // Skips everything once the fragment is detached, since getDrawable needs a context.
        if (context != null) {
            // A zero total (some side unset) still goes to getParcelClassByTotalLength, but the
            // scale image is then hidden.
            val totalSideLengthOfPackage = getTotalPackageDimensions()
            setCurrentParcelClass(
                ParcelClasses.getParcelClassByTotalLength(
                    totalSideLengthOfPackage,
                    this.selectedCountryCode
                )
            )
            // currentParcelClass was just assigned from a non-null argument, so the non-null
            // assertion holds here.
            val image = ContextCompat.getDrawable(
                requireContext(),
                currentParcelClass!!.imageResID
            )
            parcelScaleImage.setImageDrawable(image)
            parcelScaleImage.visibility = if (totalSideLengthOfPackage == 0) View.INVISIBLE else View.VISIBLE
        }
    }

    private fun setCurrentParcelClass(parcelClass: ParcelClasses) {
        currentParcelClass = parcelClass
        var button: Button? = null
        // XS shares the HP button, which the country listener relabels, and DEFAULT clears every
        // button's selection. The else branch covers any other value and leaves the selection as
        // it was.
        when (currentParcelClass) {
            ParcelClasses.XS -> button = classButtonHP
            ParcelClasses.HP -> button = classButtonHP
            ParcelClasses.S -> button = classButtonS
            ParcelClasses.M -> button = classButtonM
            ParcelClasses.L -> button = classButtonL
            ParcelClasses.XL -> button = classButtonXL
            ParcelClasses.XXL -> button = classButtonXXL
            ParcelClasses.DEFAULT -> button = null
            else -> return
        }
        setClassButtonSelected(button)
    }

    private fun setParcelScaleBackground(id: Int) {
        // Skipped when detached.
        if (context != null) {
            val image = ContextCompat.getDrawable(
                requireContext(),
                id
            )
            parcelScaleBackground.setImageDrawable(image)
        }
    }

    private fun initSideValues() {
        // Initial state: HP is highlighted with its default sides, and the length button is marked
        // selected to match the starting activeSideButton.
        setClassButtonSelected(classButtonHP)
        setSideDefaultValues(ParcelClasses.HP)
        requireView().findViewById<Button>(R.id.packageLengthButton)
            .setSelected(true)
    }

    internal fun setSideDefaultValues(parcelClass: ParcelClasses) {
        // All three sides are written from the class, then the pin follows whichever side is
        // active. With width active and a class width of 30, the pin goes to index 29.
        val heightShort = parcelClass.height
        val widthMiddle = parcelClass.width
        val lengthLong = parcelClass.length

        setLongSideValue(lengthLong)
        setMiddleSideValue(widthMiddle)
        setShortSideValue(heightShort)

        val newValue = when (activeSideButton) {
            ActiveSideButton.SIDE_LENGTH -> currentLengthValue
            ActiveSideButton.SIDE_WIDTH -> currentWidthValue
            ActiveSideButton.SIDE_HEIGHT -> currentHeightValue
        }
        rangeBar.setSeekPinByIndex(newValue - 1)
    }

    private fun checkPriceButtonStatus() {
        // The calculate button mirrors hasValidConstraints, which also refreshes the shared error
        // text and info button.
        val valid = hasValidConstraints()
        calculateButton.setEnabled(valid)
    }

    private fun hasValidConstraints(): Boolean {
        // The listener is cleared first so the info button's visibility at the end reflects only
        // the checks that failed in this pass.
        errorInfoButton.setOnClickListener(null)
        var isValid = true

        // Checks run in order, and each failing one overwrites errorText and the info listener, so
        // the last failure wins. For an XL class whose total exceeds 200, the length message and
        // length info dialog are shown.
        if (currentParcelClass == ParcelClasses.DEFAULT) {
            val textView = requireView().findViewById<TextView>(R.id.errorText)
            textView.text = getString(R.string.message_error_pricing_no_class_chosen)
            isValid = false
        }

        if (currentLengthValue == 0 || currentHeightValue == 0 || currentWidthValue == 0) {
            val textView = requireView().findViewById<TextView>(R.id.errorText)
            textView.text = getString(R.string.message_error_pricing_minimum_lenght)
            isValid = false
        }

        // 450 litres is 450000 cm³. For example, 100 × 80 × 60 = 480000 fails, and the message
        // shows the truncated litres plus one, which is 481.
        if (getPackageVolume() > MAX_PARCEL_VOLUME_IN_MILLI) {
            val textView = requireView().findViewById<TextView>(R.id.errorText)
            textView.text = getString(
                R.string.message_error_pricing_volume_exceeded, MAX_PARCEL_VOLUME_IN_LITER, getPackageVolumeInLiter() + 1
            )
            errorInfoButton.setOnClickListener(volumeErrorClickListener)
            isValid = false
        }
        // XL and XXL are flagged as pickup only; their info dialog offers the pickup page.
        if (currentParcelClass == ParcelClasses.XXL || currentParcelClass == ParcelClasses.XL) {
            val textView = requireView().findViewById<TextView>(R.id.errorText)
            textView.text = getString(R.string.message_error_pricing_pickup_only)
            errorInfoButton.setOnClickListener(pickupOnlyErrorClickListener)
            isValid = false
        }

        // Fails when the longest plus shortest side exceeds 200 cm, e.g. 150 + 60 = 210.
        if (getTotalPackageDimensions() > MAX_TOTAL_LENGTH) {
            val textView = requireView().findViewById<TextView>(R.id.errorText)
            textView.text = getString(R.string.message_error_pricing_invalid_class)
            errorInfoButton.setOnClickListener(lengthErrorClickListener)
            isValid = false
        }

        val textView = requireView().findViewById<TextView>(R.id.errorText)
        textView.visibility = if (isValid) View.INVISIBLE else View.VISIBLE

        // Shown only when one of the checks above attached a listener; the class and missing-side
        // checks attach none.
        errorInfoButton.visibility = if (errorInfoButton.hasOnClickListeners()) View.VISIBLE else View.INVISIBLE
        return isValid
    }

    private val volumeErrorClickListener: View.OnClickListener
        get() = View.OnClickListener {
            val title = getString(R.string.parcel_class_info_title_volume)
            val message = getString(R.string.parcel_class_info_text_volume,
                MAX_PARCEL_VOLUME_IN_LITER)
            InfoDialog.showAlertDialog(context, title, message)
        }

    private val pickupOnlyErrorClickListener: View.OnClickListener
        get() = View.OnClickListener {
            val title = getString(R.string.parcel_class_info_title_parcel_class)
            val message = getString(R.string.message_error_no_matching_parcel_class)

            // The negative button just dismisses; the positive button opens the pickup page
            // through an ACTION_VIEW intent.
            val dialog = AlertDialog.Builder(requireActivity())
            dialog.setTitle(title)
            dialog.setMessage(message)
            dialog.setNegativeButton(R.string.button_ok, null)
            dialog.setPositiveButton("ZUR ABHOLUNG") { _, _ ->
                openPickUpPage()
            }
            dialog.show()
        }

    private val lengthErrorClickListener: View.OnClickListener
        get() = View.OnClickListener {
            val title = getString(R.string.parcel_class_info_title_parcel_size)
            // Uses the international text whenever the selected code differs from the default
            // country code.
            val message =
                if (selectedCountryCode != PricingService.DEFAULT_COUNTY_CODE)
                    getString(R.string.parcel_class_info_text_parcel_size_international)
                else
                    getString(R.string.parcel_class_info_text_parcel_size_national)
            InfoDialog.showAlertDialog(context, title, message)
        }

    private fun onShowPriceDetails() {
      val targetDestination = targetRequestCode
      // ParcelDimension takes width, length and height in that order; the target fragment reads it
      // back with getResult under INTENT_KEY_RESULT.
      val intent = Intent().putExtra(INTENT_KEY_RESULT, ParcelDimension(
      currentWidthValue,
      currentLengthValue,
      currentHeightValue))
      setResult(targetDestination, intent)
      finish()
    }

    private fun loadTargetCountryItems() {
        // Disabled during loading; setTargetCountryItems keeps it disabled after filling it.
        targetCountrySpinner.setEnabled(false)

        targetCountriesTask = pricingService.getTargetCountryItemsInBackground(null, object : ResultOrErrorCallback<List<TargetCountryItem>, RestError<HermesValidationError>> {
            override fun onResult(result: List<TargetCountryItem>?) {
                setTargetCountryItems(result as? MutableList<TargetCountryItem>)
            }

            override fun onError(error: RestError<HermesValidationError>) {
                // The error path passes null so the spinner still gets a placeholder item before
                // the API error is reported.
                setTargetCountryItems(null)
                InfoDialog.handleApiError(activity, error)
            }
        })
    }

    private fun onCountryInfoClicked() {
        // Any running info request is cancelled before the next one starts, so only the latest
        // reply shows a dialog.
        countryInfoTask.cancel()
        countryInfoTask = pricingService.getCountryInfoInBackground(object: ResultOrErrorCallback<String, RestError<HermesValidationError>> {
            override fun onResult(result: String?) {
                val title = getString(R.string.pricing_info_countries)
                if (result != null)
                    InfoDialog.showAlertDialog(activity, title, result)
            }

            override fun onError(error: RestError<HermesValidationError>) {
                // Passing null shows no dialog and leaves the error report to handleApiError.
                this.onResult(null)
                InfoDialog.handleApiError(activity, error)
            }
        })
    }

    override fun onStart() {
        super.onStart()
        trackEvent("paketklasse_berechnen")
    }

    override fun onResume() {
        super.onResume()
        if (reloadTargetCountries) {
            reloadTargetCountries = false
            loadTargetCountryItems()
        }
    }

    override fun onPause() {
        super.onPause()
        // A missing adapter means the load never finished, so onResume retries. Both tasks are
        // cancelled so no callback reaches the paused fragment.
        if (targetCountrySpinner.adapter == null) reloadTargetCountries = true
        targetCountriesTask.cancel()
        countryInfoTask.cancel()
    }

    private fun setTargetCountryItems(items: List<TargetCountryItem>?) {
        var targetCountryItems = items

        // A failed or empty load becomes one placeholder item, so the spinner always has an entry
        // to select.
        if (targetCountryItems == null || targetCountryItems.size == 0) {
            targetCountryItems = ArrayList()
            targetCountryItems.add(TargetCountryItem("-", ""))
        }

        // Returns before touching the spinner once the fragment is detached.
        if (activity == null) return

        val adapter = createAdapter(targetCountryItems)
        targetCountrySpinner.setAdapter(adapter)

        var selectedItemIndex = 0

        targetCountrySpinner.setEnabled(false)

        // Both instance factories set arguments, so the code comes from COUNTRY_CODE_KEY or falls
        // back to the default code; an unmatched code leaves index 0 selected.
        if (arguments != null) {
            val fragmentArgs = requireArguments()
            this.selectedCountryCode = fragmentArgs.getString(COUNTRY_CODE_KEY, PricingService.DEFAULT_COUNTY_CODE)

            for ((pos, entry) in targetCountryItems.withIndex()) {
                if (this.selectedCountryCode == entry.countryCode) {
                    selectedItemIndex = pos
                    break
                }
            }
        }

        // The listener is attached before setSelection below.
        targetCountrySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val selectedItem = targetCountrySpinner.getItemAtPosition(position) as TargetCountryItem
                selectedCountryCode = selectedItem.countryCode
                var defaultButton = classButtonHP
                var parcelClass = ParcelClasses.HP
                // For a non-default country, the HP button stands for XS: its listener loads XS
                // defaults and its label shows XS. For the default country, it is bound back to
                // HP.
                if (selectedCountryCode != PricingService.DEFAULT_COUNTY_CODE) {
                    classButtonHP.setOnClickListener {
                        setClassButtonSelected(classButtonHP)
                        setSideDefaultValues(ParcelClasses.XS)
                        classButtonHP.setText(ParcelClasses.XS.classId)
                    }
                    defaultButton = classButtonHP
                    parcelClass = ParcelClasses.XS
                } else {
                    classButtonHP.setOnClickListener {
                        setClassButtonSelected(classButtonHP)
                        setSideDefaultValues(ParcelClasses.HP)
                        classButtonHP.setText(ParcelClasses.HP.classId)
                    }
                }
                // Only the label changes here; the side values keep their current numbers, and the
                // class is recomputed for the new country before validity is checked.
                defaultButton.setText(parcelClass.classId)
                calculateAndSetParcelClass()
                checkPriceButtonStatus()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        targetCountrySpinner.setSelection(selectedItemIndex)
    }

    private fun createAdapter(items: List<TargetCountryItem>): SpinnerAdapter {
        // ArrayAdapter needs the activity as context.
        Utils.nonNull(activity)
        val adapter = ArrayAdapter<TargetCountryItem>(activity!!, R.layout.spinner_item_disabled, items)
        // The closed spinner uses the disabled item layout, and the open list uses the platform
        // dropdown item.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        return adapter
    }

    private val rangeBarChangeListener: RangeBar.OnRangeBarChangeListener
        get() = object : RangeBar.OnRangeBarChangeListener {

            override fun onRangeChangeListener(rangeBar: RangeBar, leftPinIndex: Int, rightPinIndex: Int,
                                               leftPinValue: String, rightPinValue: String) {
                // Only the right pin matters. Its value string is parsed as the cm value for the
                // active side, then class and validity are refreshed on every move.
                val newValue = rightPinValue.toInt()
                updateSideValue(newValue)
                calculateAndSetParcelClass()
                checkPriceButtonStatus()
            }
        }

    private fun startAdjusting(thread: Runnable?, interval: Int) {
        // Does nothing once stopAdjusting has cleared the handler or runnable, which ends the
        // repeat loop.
        if (thread != null && adjustHandler != null) {
            adjustHandler!!.postDelayed(thread, interval.toLong())
        }
    }

    // Steps the range bar while a button is held, repeating faster on each step.
    private fun adjustBy(adjustBy: Int) {
        // The runnable is built only when none exists, so the step direction of the first touch
        // holds until stopAdjusting clears it.
        if (adjustThread == null) {
            // Delays shrink by 10 ms per step: 240, 230 and so on, reaching 0 after 25 steps,
            // after which each step is posted without delay.
            val interval = Delayer(250)

            adjustThread = object : Runnable {
                override fun run() {
                    // rightIndex plus START_INDEX is the current cm value. The next value is
                    // clamped to 1..200, so 200 + 1 stays 200.
                    var nextValue = rangeBar.rightIndex + START_INDEX + adjustBy
                    if (nextValue > MAX_TOTAL_LENGTH)
                        nextValue = MAX_TOTAL_LENGTH
                    else if (nextValue < START_INDEX)
                        nextValue = START_INDEX

                    rangeBar.setSeekPinByIndex(nextValue - START_INDEX)
                    startAdjusting(this, interval.speedUpBy(10))
                }
            }
        }
    }

    private fun getAdjustTouchListener(adjustBy: Int): View.OnTouchListener {
        return object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Handler() binds to the looper of the thread handling the touch, so the posted
                // steps run on that thread alongside the range bar updates.
                if (adjustHandler == null) {
                    adjustHandler = Handler()
                }

                // Called on every touch event, but a new runnable is built only when none is held.
                adjustBy(adjustBy)
                // Down posts the first step with no delay; up or cancel removes pending steps.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    startAdjusting(adjustThread, 0)
                } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    stopAdjusting()
                }
                // Returns performClick's result as the consumed flag.
                return v.performClick()
            }
        }
    }

    private fun setAdjustButtonActions(parent: View?) {
        // -1 for decrement, +1 for increment.
        parent!!.findViewById<ImageButton>(R.id.buttonRangeDecrement)
            .setOnTouchListener(getAdjustTouchListener(-1))
        parent.findViewById<ImageButton>(R.id.buttonRangeIncrement)
            .setOnTouchListener(getAdjustTouchListener(1))
    }

    internal fun openPickUpPage() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.parcel-shipping.example/versenden/paketschein-erstellen/"))
        startActivity(intent)
    }

    private val priceButtonClickListener: View.OnClickListener
        get() = View.OnClickListener { onShowPriceDetails() }

    private val pricingService: PricingService
        get() {
            Utils.nonNull(application)
            return application!!.pricingService
        }

    private fun stopAdjusting() {
        if (adjustThread != null && adjustHandler != null) {
            adjustHandler!!.removeCallbacks(adjustThread!!)
        }
        // Both fields are nulled so the next touch builds a fresh handler and runnable with its
        // own step direction.
        adjustThread = null
        adjustHandler = null
    }

    private class Delayer(private var delay: Int) {
        internal fun speedUpBy(amount: Int): Int {
            // Example: starting at 250, the first call returns 240; once delay passes zero it
            // keeps falling, but 0 is returned.
            delay -= amount
            return if (delay < 0) 0 else delay
        }
    }

    companion object {
        fun instance(targetFragment: Fragment): ParcelClassCalculatorFragment {
            val fragmentInstance = ParcelClassCalculatorFragment()
            // An empty bundle, so setTargetCountryItems falls back to the default country code.
            fragmentInstance.arguments = Bundle()
            // REQUEST_CODE becomes the target request code, which onShowPriceDetails sends back
            // via targetRequestCode.
            fragmentInstance.setTargetFragment(targetFragment, REQUEST_CODE)
            return fragmentInstance
        }

        fun instance(targetFragment: Fragment, selectedCountryCode: String): ParcelClassCalculatorFragment {
            val fragmentInstance = ParcelClassCalculatorFragment()
            val args = Bundle()
            args.putString(COUNTRY_CODE_KEY, selectedCountryCode)
            fragmentInstance.arguments = args
            fragmentInstance.setTargetFragment(targetFragment, REQUEST_CODE)
            return fragmentInstance
        }

        fun getResult(intent: Intent): ParcelDimension? {
            // Returns null when the intent has no result extra.
            return intent.getParcelableExtra(INTENT_KEY_RESULT)
        }

        /**
         * Range bar index 0 corresponds to 1 cm.
         */
        private val START_INDEX = 1
        /**
         * Caps both the stepped range bar value and the longest-plus-shortest total, in cm.
         */
        private val MAX_TOTAL_LENGTH = 200
        private val MAX_PARCEL_VOLUME_IN_LITER = 450
        private val MAX_PARCEL_VOLUME_IN_MILLI = MAX_PARCEL_VOLUME_IN_LITER * 1000
        private val XXL_CLASS_SHORT_LENGTH_CONSTRAINT = 50

        const val COUNTRY_CODE_KEY = "countryCode"
        const val INTENT_KEY_RESULT = "result"
        const val REQUEST_CODE = 48
    }
}
