/*
 * Shows the price details for one parcel size and target country, fetched from the pricing service
 * when the fragment starts. Dimensions and country arrive as arguments written by instance() and
 * are read in onActivityCreated. onStart then requests the pricing, and its callback feeds
 * displayPricingResult. That method normalizes the parcel class, fills the class, country and
 * mobile-price views, and rebuilds one line each for the offline, shop-to-shop and pick-up prices.
 * Info buttons, bulk-goods info and the price list load further data through the service and show
 * it in dialogs or an external viewer. The main request is cancelled in onStop and the other three
 * tasks in onDetach.
 */
package de.dallera.app.fragments.pricing

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import de.dallera.app.HermesBaseActivity
import de.dallera.app.R
import de.dallera.app.Screen
import de.dallera.app.models.TargetCountryItem
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.parcel.ParcelClasses
import de.dallera.app.models.parcel.ParcelPricing
import de.dallera.app.services.PricingService
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog

class PricingDetailFragmentImpl : PricingDetailFragment() {
    /**
     * Parcel dimensions and country, copied from the arguments in onActivityCreated and sent as
     * request parameters in onStart; countryCode also decides which booking path and notes are
     * shown.
     */
    private var width = 0
    private var height = 0
    private var length = 0
    private var countryCode: String? = null
    private var countryValue: String? = null
    /**
     * Parcel class of the last result, cut at the first space. It is null until a result arrives,
     * so the class-based shipping checks are false before that.
     */
    private var parcelClass: String? = null

    /**
     * Main pricing request. It is set in onStart only when a pricing service exists, and cancelled
     * in onStop.
     */
    private var task: Task? = null
    /**
     * Secondary requests. Each is replaced when its button starts a new request, and all three are
     * cancelled in onDetach.
     */
    private var bulkGoodTask: Task = Task()
    private val countryInfoTask = Task()
    private var priceListTask: Task = Task()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The keys match those written by instance(). Missing ints read as 0 and missing strings
        // as null.
        val arguments = arguments
        if (arguments != null) {
            width = arguments.getInt(KEY_WIDTH)
            height = arguments.getInt(KEY_HEIGHT)
            length = arguments.getInt(KEY_LENGTH)
            countryCode = arguments.getString(KEY_COUNTRY_CODE)
            countryValue = arguments.getString(KEY_COUNTRY_VALUE)
        }

        // The view already exists here because onCreateView ran before, so the results container
        // can be emptied before any result arrives.
        clearResultArea()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pricing_detail_v2, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        // Cancels the secondary tasks only; the main pricing task is paired with onStart and
        // onStop instead.
        bulkGoodTask.cancel()
        countryInfoTask.cancel()
        priceListTask.cancel()
    }

    override fun onStart() {
        super.onStart()
        trackPage("pricing/details")

        // Runs on every start, so returning to the fragment fetches the pricing again. The
        // assertion on countryCode requires that the fragment was created with a country code.
        // With no pricing service, nothing is requested.
        pricingService?.let {
            task = it.getPricingItemInBackground(activity, width, height, length, countryCode!!, pricingItemsReceivedCallback)
        }
    }

    override fun onStop() {
        super.onStop()
        // Each start issues a new main request and each stop cancels it.
        task!!.cancel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title = if (isTabletMode) "" else getString(R.string.fragment_title_pricing)
        setTitle(title)

        // Listener getters build a new listener object on each access; these two buttons are wired
        // once per created view.
        view.findViewById<Button>(R.id.pricingDetailBulkGoodInfoButton).setOnClickListener(onBulkGoodButtonListener)
        view.findViewById<Button>(R.id.pricingDetailPriceListInfoButton).setOnClickListener(onPricingListListener)
    }

    private fun clearResultArea() {
        // Throws through the non-null assertion if called while the fragment has no view.
        val view = Utils.nonNull<View>(view)
        val container = view!!.findViewById<LinearLayout>(R.id.pricingDetailPricesContainer)
        container.removeAllViews()
    }

    private fun clearViewAndDismiss() {
        // No pricing result is available: clear the results and leave this fragment.
        clearResultArea()

        // Inside a PricingFragment the parent handles the error. Standalone, the fragment removes
        // itself through a posted pop.
        val parentFragment = parentFragment
        if (parentFragment is PricingFragment) {
            (parentFragment as PricingFragment).onError()
        } else {
            popFragmentDelayed()
        }
    }

    /**
     * Create the views for the offline, shop-to-shop and pick-up prices.
     */
    private fun createOtherPriceViews(priceState: ParcelPricing, layout: ViewGroup) {
        // Lines are appended in this order, so offline appears first, then shop-to-shop, then
        // pick-up.
        createPriceLine(layout, getOfflinePriceInfo(priceState))
        createPriceLine(layout, getShopToShopPriceInfo(priceState))
        createPriceLine(layout, getPickUpPriceInfo(priceState))
    }

    /**
     * Create the actual view for a single non-mobile price.
     */
    private fun createPriceLine(layout: ViewGroup, priceLine: PriceLineInfo) {
        // A missing or empty price is replaced by the DEFAULT parcel class id, and that value then
        // goes through the same availability check in setFormattedPrice.
        if (!priceLine.hasPrice()) {
            priceLine.price = ParcelClasses.DEFAULT.classId
        }

        val inflater = LayoutInflater.from(activity)
        // Inflated with attachToRoot false and added to the layout explicitly at the end, after
        // all its fields are filled.
        val lineView = inflater.inflate(R.layout.list_item_pricing_v2, layout, false)
        val titleView = lineView.findViewById<TextView>(R.id.pricingItemTitle)
        val subtextView = lineView.findViewById<TextView>(R.id.pricingItemSubtext)
        val infoButton = lineView.findViewById<View>(R.id.pricingItemInfoButton) as Button
        val priceView = lineView.findViewById<TextView>(R.id.pricingItemPrice)

        titleView.setText(priceLine.titleId)
        subtextView.setText(priceLine.subtextId)

        // Each line's info button closes over its own PriceLineInfo, so every button shows its own
        // text and weight.
        infoButton.setOnClickListener(getOnPricingLineInfoButtonListener(priceLine))

        setFormattedPrice(priceLine, priceView)
        layout.addView(lineView)
    }

    private val pricingService: PricingService?
        get() {
            // Null while the fragment has no application; callers then skip their request.
            val app = application
            return if (app != null) app.pricingService else null
        }

    /**
     * Show the pricing result, or leave this fragment if there is none.
     *
     * @param priceState the pricing result or `null`
     */
    private fun displayPricingResult(priceState: ParcelPricing?) {
        // A null result, whether from an empty response or from an error, clears the results and
        // leaves the fragment.
        if (priceState == null) {
            clearViewAndDismiss()
        } else {
            Utils.nonNull(view)

            // parcelClass must be set before the text setters, because setParcelClassText reads it
            // through the shipping checks and the mobile info listener reads it at click time.
            parcelClass = normalizeParcelClass(priceState!!.getParcelClass())

            setParcelClassText()
            setTargetCountryText()
            setMobilePriceText(priceState)
            // The container getter removes earlier lines first, so a result arriving after a later
            // onStart replaces the lines instead of adding to them.
            createOtherPriceViews(priceState, clearedPricingViewContainer)
        }
    }

    private val clearedPricingViewContainer: ViewGroup
        get() {
            // Casts to LinearLayout; requireView throws if the fragment has no view.
            val view = requireView().findViewById<View>(R.id.pricingDetailPricesContainer) as LinearLayout
            view.removeAllViews()
            return view
        }

    private fun getOfflinePriceInfo(priceState: ParcelPricing): PriceLineInfo {
        // Offline lines use the server's info text when present; otherwise the info button falls
        // back to the resource text plus the weight.
        val info = PriceLineInfo()
        info.titleId = R.string.pricing_PsOffline_v2
        info.subtextId = R.string.pricing_PsOffline_v2_subtext
        info.price = priceState.getPricePsOffline()
        info.maxWeight = priceState.getMaxWeightPsOffline()
        info.info = priceState.getInfoTextPsOffline()
        info.infoId = R.string.pricing_info_PsOffline

        return info
    }

    /**
     * The getter returns a new listener on each access; the spinner helpers and the reply callback
     * live inside that listener.
     */
    private val onBulkGoodButtonListener: View.OnClickListener
        get() {
            return object : View.OnClickListener {
                override fun onClick(v: View) {
                    showBulkGoodSpinner()
                    // Any earlier bulk-goods request is cancelled before a new one starts, so
                    // repeated taps keep only the latest request in bulkGoodTask.
                    bulkGoodTask.cancel()
                    if (pricingService != null) {
                        bulkGoodTask = pricingService!!.getBulkGoodsInfoInBackground(bulkGoodInfoReceivedCallback)
                    }
                }

                private val bulkGoodInfoReceivedCallback: ResultOrErrorCallback<String, RestError<HermesValidationError>>
                    get() = object : ResultOrErrorCallback<String, RestError<HermesValidationError>> {
                        override fun onError(error: RestError<HermesValidationError>) {
                            // The spinner is hidden on both outcomes. An error goes to the shared
                            // API error dialog, and a null result shows nothing.
                            hideBulkGoodSpinner()
                            InfoDialog.handleApiError(activity, error)
                        }

                        override fun onResult(result: String?) {
                            hideBulkGoodSpinner()
                            result?.let { showInfo(it) }
                        }
                    }

                private fun showBulkGoodSpinner() {
                    requireView().findViewById<ProgressBar>(R.id.pricingDetailBulkGoodProcess).visibility = View.VISIBLE
                }

                private fun hideBulkGoodSpinner() {
                    requireView().findViewById<ProgressBar>(R.id.pricingDetailBulkGoodProcess).visibility = View.GONE
                }
            }
        }

    private val onCreateLabelButtonListener: View.OnClickListener
        get() = object : View.OnClickListener {
            override fun onClick(v: View) {
                val args = Bundle()
                // parcelClass and countryCode are the argument names passed to the ParcelLabels
                // screen; parcelClass holds the normalized value.
                args.putString("parcelClass", parcelClass)
                args.putString("countryCode", countryCode)
                (activity as HermesBaseActivity).showFragment(Screen.ParcelLabels, args)
            }
        }

    private val onCreateLabelButtonViaPortalListener: View.OnClickListener
        get() = object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the portal URL from the resources through ACTION_VIEW, leaving the app.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_ship_package_over_portal))))
            }
        }

    private fun getOnMobilePriceInfoButtonListener(priceState: ParcelPricing, maxWeight: String): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                // Server info text takes precedence. Only when it is null is a resource text
                // chosen: the plain online text for international or XL/XXL national shipments,
                // and the mobile text otherwise.
                var info = priceState.getInfoTextPsOnline()
                if (info == null) {
                    val infoId = if (isInternationalShipped || isNationalShippedButNotMobileBookable) R.string.pricing_info_PsOnline else R.string.pricing_info_PsOnlineMobile
                    info = getString(infoId)
                }

                // The weight line is appended in both cases. For example, maxWeight "25" adds a
                // final line of the max-weight label, a space, "25" and a period.
                info += "\n" + getString(R.string.pricing_result_max_weight) + " " + maxWeight + "."
                showInfo(info)
            }
        }
    }

    private fun getOnPricingLineInfoButtonListener(priceLine: PriceLineInfo): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                // Unlike the mobile button, server info text is shown unchanged. The weight line
                // is added only to the resource fallback, and only when a maximum weight exists.
                var info = priceLine.info
                if (info == null) {
                    info = resources.getString(priceLine.infoId)

                    // Append the weight limit if available
                    val infoMaxWeightLabel = resources.getString(R.string.label_weight)
                    if (priceLine.maxWeight != null) {
                        info += "\n$infoMaxWeightLabel: ${priceLine.maxWeight}."
                    }
                }
                showInfo(info!!)

            }
        }
    }

    private val onPricingListListener: View.OnClickListener
        get() = object : View.OnClickListener {
            override fun onClick(v: View) {
                onPriceListClicked()
            }
        }

    private fun getPickUpPriceInfo(priceState: ParcelPricing): PriceLineInfo {
        val info = PriceLineInfo()
        info.titleId = R.string.pricing_PickUp_v2
        info.subtextId = R.string.pricing_PickUp_v2_subtext
        info.price = priceState.getPricePickUp()
        info.maxWeight = priceState.getMaxWeightPickUp()
        info.info = priceState.getInfoTextPickUp()
        info.infoId = R.string.pricing_info_PickUp

        return info
    }

    private val pricingItemsReceivedCallback: ResultOrErrorCallback<ParcelPricing, RestError<HermesValidationError>>
        get() {
            return object : ResultOrErrorCallback<ParcelPricing, RestError<HermesValidationError>> {
                override fun onError(error: RestError<HermesValidationError>) {
                    // An error is handled as an empty result, so the result area is cleared and
                    // the fragment leaves or reports to its parent; then the API error dialog is
                    // shown.
                    displayPricingResult(null)
                    InfoDialog.handleApiError(activity, error)
                }

                override fun onResult(result: ParcelPricing?) {
                    // A null result takes the same leave path as an error, but without a dialog.
                    displayPricingResult(result)

                }
            }
        }

    /**
     * @return `true` if the target country is not a supported shipping country.
     */
    private val isInternationalShipped: Boolean
        get() = !isSupportedShipping(countryCode)

    /**
     * @return `true` if the target country is supported but parcel class is either XXL or XL.
     */
    private val isNationalShippedButNotMobileBookable: Boolean
        get() = isSupportedShipping(countryCode) && (parcelClass == ParcelClasses.XXL.classId || parcelClass == ParcelClasses.XL.classId)

    private fun getShopToShopPriceInfo(pricingResult: ParcelPricing): PriceLineInfo {
        val info = PriceLineInfo()
        info.titleId = R.string.pricing_S2S_v2
        info.subtextId = R.string.pricing_S2S_v2_subtext
        info.price = pricingResult.getPriceS2S()
        info.maxWeight = pricingResult.getMaxWeightS2S()
        // Shop-to-shop has no server info text, so its button always shows the resource text, plus
        // the weight when known.
        info.info = null
        info.infoId = R.string.pricing_info_S2S

        return info
    }

    /**
     * Germany and Austria are the supported shipping countries.
     */
    private fun isSupportedShipping(countryCode: String?): Boolean {
        // A null countryCode matches neither country, so it counts as international.
        return TargetCountryItem.germany.countryCode == countryCode || TargetCountryItem.austria.countryCode == countryCode
    }

    private fun onPriceListClicked() {
        // Tracks the click, then fetches the price list URL.
        trackClick("pricing/pricelist")

        if (pricingService != null) {
            // priceListTask keeps the newest request so that onDetach can cancel it.
            priceListTask = pricingService!!.getPriceListUrlInBackground(activity, object : ResultOrErrorCallback<String, RestError<HermesValidationError>> {
                override fun onResult(result: String?) {
                    showPricingListPage(result)
                }

                override fun onError(error: RestError<HermesValidationError>) {
                    // An error falls back like a null URL, so the default website opens either
                    // way.
                    showPricingListPage(null)
                }

                private fun showPricingListPage(url: String?) {
                    val urlToUse = url ?: getString(R.string.url_default_website)
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlToUse))
                    startActivity(intent)
                }
            })
        }
    }

    /**
     * Cuts the parcel class at the first space, e.g. "XL Container" becomes "XL".
     */
    private fun normalizeParcelClass(parcelClass: String?): String {
        // Null becomes an empty string, and a class with no space, such as "XL", is returned
        // unchanged.
        var normalizedValue = parcelClass
        if (normalizedValue != null) {
            val index = normalizedValue.indexOf(' ')
            if (index != -1) {
                normalizedValue = normalizedValue.substring(0, index)
            }
        } else
            normalizedValue = ""

        return normalizedValue
    }

    private fun popFragmentDelayed() {
        // Posting defers popFragment to a later pass of the current thread's message loop instead
        // of popping from inside the running callback.
        Handler().post(object : Runnable {
            override fun run() {
                popFragment()
            }
        })
    }

    private fun setFormattedPrice(priceLine: PriceLineInfo, priceView: TextView) {
        // Null, empty, "-" and "---" count as unavailable. The not-available label is then drawn
        // at 12sp and centered.
        if (!priceLine.isPriceAvailable) {
            priceView.text = getString(R.string.label_not_available)
            priceView.textSize = PricingDetailFragmentImpl.Companion.TEXT_SIZE_OF_OTHER_PRICES_SMALL.toFloat()
            priceView.gravity = Gravity.CENTER
        } else {
            val price = priceLine.price
            // The decimal point becomes a comma, so "4.99" turns into "4,99". The result is stored
            // back into the line before it is placed in the euro template.
            priceLine.price = price!!.replace(".", ",")

            priceView.text = getString(R.string.label_euro, priceLine.price)
        }
    }

    /**
     * Sets the action of the mobile price info button.
     */
    private fun setMobilePriceInfoButtonAction(priceState: ParcelPricing) {
        // Both branches wire the same button. With a weight, the dialog text is built at click
        // time from the current state; without one, a fixed hint dialog is shown.
        val maxWeight = priceState.getMaxWeightPsOnline()
        if (maxWeight != null) {
            val btnMobilePriceInfo = requireView().findViewById<View>(R.id.pricingDetailMobilePriceInfoButton) as Button
            btnMobilePriceInfo.setOnClickListener(getOnMobilePriceInfoButtonListener(priceState, maxWeight))
        } else {
            // Without a maximum weight only the general online info is shown
            val btnMobilePriceInfo = requireView().findViewById<View>(R.id.pricingDetailMobilePriceInfoButton) as Button
            btnMobilePriceInfo.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    InfoDialog.showAlertDialog(context, getString(R.string.title_hint), getString(R.string.pricing_info_PsOnline))
                }
            })
        }
    }

    private fun setMobilePriceText(priceState: ParcelPricing) {
        setMobilePriceInfoButtonAction(priceState)

        val mobilePrice = priceState.getPricePsOnline()
        val btnCreateLabel = requireView().findViewById<View>(R.id.pricingDetailBookingButton) as Button
        val priceTextView = requireView().findViewById<View>(R.id.pricingDetailMobilePrice) as TextView
        val clickListener: View.OnClickListener
        val label: String
        // Three cases apply. With no mobile price, the not-available label is shown at 22sp and
        // the button goes to the portal. With a price for an unsupported country, the price is
        // shown at the layout's size and booking still goes to the portal. With a price for
        // Germany or Austria, it is shown at 45sp and the button opens the in-app label screen.
        if (mobilePrice == null || !isSupportedShipping(countryCode)) {
            if (mobilePrice == null) {
                label = getString(R.string.label_not_available_for_mobile)
                priceTextView.textSize = PricingDetailFragmentImpl.Companion.TEXT_SIZE_OF_MOBILE_PRICE_SMALL.toFloat()
            } else {
                label = getString(R.string.pricing_detail_mobile_price_template, mobilePrice.replace(".", ","))
            }
            priceTextView.text = label
            btnCreateLabel.isEnabled = true
            btnCreateLabel.setText(R.string.button_create_label_on_portal)
            clickListener = onCreateLabelButtonViaPortalListener
        } else {
            priceTextView.text = getString(R.string.pricing_detail_mobile_price_template, mobilePrice.replace(".", ","))
            priceTextView.textSize = PricingDetailFragmentImpl.Companion.TEXT_SIZE_OF_MOBILE_PRICE_BIG.toFloat()
            btnCreateLabel.isEnabled = true
            clickListener = onCreateLabelButtonListener
        }

        btnCreateLabel.setOnClickListener(clickListener)
    }

    private fun setParcelClassText() {
        val parcelClassField = requireView().findViewById<View>(R.id.pricingDetailParcelClass) as TextView
        parcelClassField.text = parcelClass

        @StringRes val notificationResourceId: Int

        val mobileHeadlineField = requireView().findViewById<View>(R.id.headlineMobileSection) as TextView
        mobileHeadlineField.setText(R.string.parcel_class_headline_mobile)

        // Only the first matching note is shown, so HP takes priority over the shipping-based
        // notes. With no match, the liability view is left as it is.
        if (ParcelClasses.HP.classId == parcelClass) {
            // HP parcels show the liability note
            notificationResourceId = R.string.pricing_detail_liability_text
            showLiabilityInfo(notificationResourceId)
        } else if (isNationalShippedButNotMobileBookable) {
            // XL and XXL parcels to a supported country can't be booked mobile
            notificationResourceId = R.string.pricing_detail_message_national_creation_info
            showLiabilityInfo(notificationResourceId)
        } else if (isInternationalShipped) {
            // International shipments can't be booked mobile
            notificationResourceId = R.string.pricing_detail_message_international_creation_info
            showLiabilityInfo(notificationResourceId)
        }

        // Only XXL enlarges the class text, to 32sp.
        if (parcelClass == ParcelClasses.XXL.classId) {
            parcelClassField.textSize = PricingDetailFragmentImpl.Companion.TEXT_SIZE_OF_OTHER_PRICES_BIG.toFloat()
        }
    }

    private fun setTargetCountryText() {
        val targetCountryField = requireView().findViewById<View>(R.id.pricingDetailTargetCountry) as TextView
        targetCountryField.text = getString(R.string.pricing_detail_target_Country_template, countryValue)
    }

    private fun showInfo(info: String) {
        // requireActivity throws when the fragment is detached.
        Utils.nonNull(activity)

        val activity = requireActivity()
        val alert = AlertDialog.Builder(activity)
        alert.setTitle(getString(R.string.title_hint))

        alert.setMessage(info)

        // Not cancelable, so only the OK button closes the dialog; OK does nothing beyond
        // dismissing it.
        alert.setCancelable(false)
        alert.setPositiveButton(R.string.button_ok, null)

        alert.show()
    }

    private fun showLiabilityInfo(@StringRes infoTextResourceId: Int) {
        // One view is shared by the HP liability note and the booking notes. It is made visible
        // here but never hidden.
        val liabilityInfoView = requireView().findViewById<View>(R.id.liabilityInfo) as TextView
        liabilityInfoView.setText(infoTextResourceId)
        liabilityInfoView.visibility = View.VISIBLE
    }

    /**
     * Holds what one price line needs: title, subtext, price, maximum weight, and either server
     * info text or a fallback resource.
     */
    private inner class PriceLineInfo {
        internal var titleId: Int = 0
        internal var subtextId: Int = 0
        internal var price: String? = null
        internal var maxWeight: String? = null
        internal var info: String? = null
        @StringRes
        internal var infoId: Int = 0

        /**
         * Stricter than hasPrice, because it also excludes the placeholder values "-" and "---".
         */
        internal val isPriceAvailable: Boolean
            get() = hasPrice() && price != "-" && price != "---"

        internal fun hasPrice(): Boolean {
            return price != null && price!!.length > 0
        }
    }

    companion object {

        /**
         * Keys shared by instance() and onActivityCreated.
         */
        const val KEY_WIDTH = "width"
        const val KEY_HEIGHT = "height"
        const val KEY_LENGTH = "length"
        const val KEY_COUNTRY_CODE = "countryCode"
        const val KEY_COUNTRY_VALUE = "countryValue"

        /**
         * Text sizes in sp, applied through TextView.setTextSize(float).
         */
        const val TEXT_SIZE_OF_OTHER_PRICES_SMALL = 12
        const val TEXT_SIZE_OF_OTHER_PRICES_BIG = 32
        const val TEXT_SIZE_OF_MOBILE_PRICE_SMALL = 22
        const val TEXT_SIZE_OF_MOBILE_PRICE_BIG = 45

        /**
         * x, y and z are stored as width, height and length, in that order.
         */
        fun instance(x: Int, y: Int, z: Int, countryCode: String, countryValue: String): PricingDetailFragmentImpl {
            val args = Bundle()
            args.putInt(KEY_WIDTH, x)
            args.putInt(KEY_HEIGHT, y)
            args.putInt(KEY_LENGTH, z)
            args.putString(KEY_COUNTRY_CODE, countryCode)
            args.putString(KEY_COUNTRY_VALUE, countryValue)

            val fragment = PricingDetailFragmentImpl()
            fragment.arguments = args
            return fragment
        }
    }
}
