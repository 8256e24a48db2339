/*
 * Runs one step of a parcel-label dialog flow: the user picks a parcel class, from a priced list
 * or from dimensions entered in a calculator dialog, and can change the target country. After
 * creation the fragment loads the stored label and then fetches prices for four classes for the
 * current target country, which fill the list through setParcelClasses. Results from the
 * calculator and country dialogs come back through onActivityResult and either select one class or
 * reload the list for the new country. The chosen class is written back into the label and saved
 * through ParcelLabelService before the next dialog opens, and it is also saved when the dialog is
 * dismissed. Loads run as cancellable tasks; onPause cancels them and onResume restarts a class
 * load that was still showing the spinner.
 */
package de.dallera.app.fragments.parcellabel.steps

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

import de.dallera.app.R
import de.dallera.app.adapters.ParcelClassAdapter
import de.dallera.app.fragments.ResultDialogFragment
import de.dallera.app.fragments.parcellabel.steps.substeps.DeliveryCountryFragment
import de.dallera.app.fragments.parcellabel.steps.substeps.ParcelClassCalculatorFragment
import de.dallera.app.models.Address
import de.dallera.app.models.TargetCountryItem
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.parcel.DeliveryType
import de.dallera.app.models.parcel.ParcelClasses
import de.dallera.app.models.parcel.ParcelDimension
import de.dallera.app.models.parcel.ParcelLabel
import de.dallera.app.models.parcel.ParcelPricing
import de.dallera.app.models.parcel.ParcelShipmentPrice
import de.dallera.app.models.parcel.ParcelShipmentType
import de.dallera.app.models.remote.FeatureType
import de.dallera.app.services.Callback
import de.dallera.app.services.DI
import de.dallera.app.services.ParcelLabelService
import de.dallera.app.services.PricingService
import de.dallera.app.services.RemoteConfigService
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog
import de.dallera.app.widgets.FullHeightListView
import de.dallera.app.widgets.tutorial.Tutorial
import de.dallera.app.widgets.tutorial.TutorialListener
import de.dallera.app.widgets.tutorial.TutorialStep
import de.dallera.app.widgets.tutorial.shapes.OverlayRectangle
import de.dallera.app.widgets.tutorial.util.AnchorPoint

class ParcelClassFragment : ResultDialogFragment() {

    companion object {
        /**
         * Builds the fragment with the label id stored under the "id" key; onCreate reads that key
         * back and uses -1 when it is missing.
         */
        fun instance(parcelId: Int): ParcelClassFragment {

            val fragment = ParcelClassFragment()
            // Supply id input as an argument.
            val args = Bundle()
            args.putInt("id", parcelId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Single-choice list of priced classes; its visibility doubles as the loading flag, since GONE
     * means a class load is still running.
     */
    internal var parcelClassesListView: ListView? = null
    private var parcelClassAdapter: ParcelClassAdapter? = null
    private var parcelLabel: ParcelLabel? = null
    /**
     * Country chosen in the country dialog; while null, the label's own target country is used.
     */
    private var targetCountry: TargetCountryItem? = null
    private var nextButton: Button? = null
    private var calculateButton: Button? = null
    private var loadClassesTask: Task? = null
    private var calculateClassTask: Task? = null
    /**
     * Set in onPause when a class load was interrupted, so onResume starts it again exactly once.
     */
    private var reloadParcelClasses = false
    private var parcelId: Int = 0

    private lateinit var firestoreDb: FirebaseFirestore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        // Missing arguments also give -1, so the label service is then asked for id -1.
        this.parcelId = args?.getInt("id", -1) ?: -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_create_parcel_class, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTutorialEnable(true)
        nextButton = requireView().findViewById(R.id.next)
        this.parcelClassesListView = requireView().findViewById<FullHeightListView>(R.id.parcelClasses)

        parcelClassesListView!!.choiceMode = ListView.CHOICE_MODE_SINGLE
        // A tap selects the row if the adapter allows it, then scrolls by the height of the scroll
        // view's first child, which brings the bottom of the content into view.
        parcelClassesListView!!.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, id ->
            setClassSelected(position)
            //scroll to the bottom

            val scrollView = requireView().findViewById<ScrollView>(R.id.scrollView)
            val child = scrollView.getChildAt(0)
            scrollView.smoothScrollTo(0, child.height)
        }

        calculateButton = requireView().findViewById(R.id.calculate)
        calculateButton!!.setOnClickListener { onCalculate() }

        val info = requireView().findViewById<TextView>(R.id.info)
        info.setOnClickListener { onInfo() }

        nextButton!!.setOnClickListener { onNext() }

        val countryButton = requireView().findViewById<Button>(R.id.targetCountryBtn)
        // The guards run in order: a shop-to-shop label is always refused first, then a remotely
        // disabled international feature is refused; only when both pass does the country dialog
        // open.
        countryButton.setOnClickListener { v ->
            val parcelLabel = parcelLabel!!

            if (parcelLabel.deliveryType == DeliveryType.SHOP_TO_SHOP) {
                val title = v.context.getString(R.string.title_hint)
                val message = v.context.getString(R.string.parcel_label_message_international_shipment_restricted)
                InfoDialog.showAlertDialog(context, title, message)
                return@setOnClickListener
            }

            if (!DI.get(RemoteConfigService::class.java).remoteConfiguration
                            .isFeatureEnabled(FeatureType.LABEL_INTERNATIONAL)) {
                val title = v.context.getString(R.string.title_hint)
                val message = v.context.getString(R.string.parcel_label_message_international_shipment_disabled)
                InfoDialog.showAlertDialog(context, title, message)
                return@setOnClickListener
            }
            onChooseCountry()
        }

        val deliveryTypeView = requireView().findViewById<View>(R.id.stepDeliveryType)
        deliveryTypeView.setOnClickListener { jumpToDeliveryType() }

        setupOnBackPressListener()

        trackEvent("paketklasse_waehlen")

        // The Firestore handle is assigned last here, so it is only available once the view has
        // been set up.
        firestoreDb = Firebase.firestore
    }

    override fun startTutorial(tutorial: Tutorial) {
        val overlay1 = OverlayRectangle(calculateButton)
                .paddingTop(-6)
                .paddingBottom(-6)
                .paddingLeft(-3)
                .paddingRight(-3)
                .cornerRadius(2)
        val step1 = TutorialStep()
        step1.addOverlay(overlay1)
        step1.setInstruction("Die passende Paketklasse kannst du auch mit deinen Paketmaßen automatisch ERMITTELN lassen.")
        step1.setInstructionAnchor(AnchorPoint.BOTTOM)
        tutorial.parentFragment = this
        tutorial.scrollView = requireView().findViewById(R.id.scrollView)
        tutorial.addStep(step1)
        // When the tutorial finishes, focus moves back to the class list; skipping or cancelling a
        // step does nothing.
        tutorial.addTutorialListener(object : TutorialListener {
            override fun hasFinished() {
                parcelClassesListView!!.requestFocus()
            }

            override fun onNextStep(nextStep: TutorialStep) {}
            override fun wasCanceled(canceledStep: TutorialStep) {}
        })
        tutorial.start()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The label is requested before the classes, because loadParcelClasses reads the target
        // country from parcelLabel whenever no country has been picked, and it depends on
        // parcelLabel being set by then.
        loadParcelLabel()
        loadParcelClasses()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the reload, so a later resume does not trigger a second load.
        if (reloadParcelClasses) {
            reloadParcelClasses = false
            loadParcelClasses()
        }
    }

    override fun onPause() {
        // Running tasks are cancelled so their callbacks do not touch this fragment's views while
        // it is paused. A load still showing the spinner starts again in onResume.
        if (parcelClassesListView!!.visibility == View.GONE) reloadParcelClasses = true
        loadClassesTask?.cancel()
        calculateClassTask?.cancel()
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results from the calculator and the country dialog are told apart by their request
        // codes; any other code is ignored.
        if (requestCode == ParcelClassCalculatorFragment.REQUEST_CODE) {
            handleParcelClassResult(data)
        } else if (requestCode == DeliveryCountryFragment.REQUEST_CODE) {
            handleCountryResult(data)
        }
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        super.onDismiss(dialogInterface)

        // The checked class is saved when the dialog closes, but only if exactly one row is
        // checked and the list has an adapter; the save result is ignored.
        if (parcelClassesListView!!.checkedItemCount == 1) {
            if (parcelClassAdapter != null) {
                val classToSave = parcelClassAdapter!!.getParcelClass(parcelClassAdapter!!.checkedPosition)

                val updatedParcelLabel = parcelLabel!!.apply { parcelClass = classToSave }
                val service = DI.get(ParcelLabelService::class.java)
                service.addOrUpdateParcelLabels(listOf(updatedParcelLabel), Callback { result -> })
            }
        }
    }

    private fun loadParcelLabel() {
        val service = DI.get(ParcelLabelService::class.java)
        // A missing label is replaced by an empty one with blank sender and receiver addresses, so
        // later code can use the addresses without null checks.
        service.loadParcelLabel(parcelId, Callback { label ->
            val parcelLabel = label
                    ?: ParcelLabel().apply {
                        senderAddress = Address()
                        receiverAddress = Address()
                    }
            // A shop-to-shop label always gets Germany as the receiver country, whatever was
            // stored.
            if (parcelLabel.isShop2Shop) {
                parcelLabel.receiverAddress!!.country = TargetCountryItem.germany.countryCode
            }
            this@ParcelClassFragment.parcelLabel = parcelLabel
            updateCountryLabel()
        })
    }

    private fun loadParcelClasses() {
        Utils.nonNull(activity)

        // Any earlier class load is cancelled first, so only the newest result can fill the list.
        loadClassesTask?.cancel()
        showLoadingSpinner()

        val targetCountryCode = getTargetCountryCode()
        val classList = ArrayList<ParcelClasses>()
        // Four classes are requested, and only the first one depends on the country. For the
        // default country code the list is HP, S, M, L; for any other code it is XS, S, M, L.
        classList.add(if (targetCountryCode == PricingService.DEFAULT_COUNTY_CODE) ParcelClasses.HP else ParcelClasses.XS)
        classList.add(ParcelClasses.S)
        classList.add(ParcelClasses.M)
        classList.add(ParcelClasses.L)

        val pricingService = DI.get(PricingService::class.java)
        // The country code is dereferenced here, so the label or a picked country has to supply
        // one.
        loadClassesTask = pricingService.loadAllParcelClassesInBackground(null, classList, targetCountryCode!!, object : ResultOrErrorCallback<List<ParcelPricing>, RestError<HermesValidationError>> {
            // The spinner is hidden by setParcelClasses, not here. For an empty or null result,
            // setParcelClasses hides it and then returns without touching the list.
            override fun onResult(parcelPricing: List<ParcelPricing>?) {
                if (parcelPricing == null || parcelPricing.isEmpty()) {
                    val alertDialogBuilder = AlertDialog.Builder(activity!!)
                    alertDialogBuilder.setMessage(R.string.message_error_no_parcel_classes)
                    alertDialogBuilder.setPositiveButton(R.string.button_ok, null)
                    alertDialogBuilder.show()
                } else if (parcelPricing.size < 4) {
                    val alertDialogBuilder = AlertDialog.Builder(activity!!)
                    alertDialogBuilder.setMessage(R.string.message_error_parcel_classes_missing)
                    alertDialogBuilder.setPositiveButton(R.string.button_ok, null)
                    alertDialogBuilder.show()
                }

                setParcelClasses(parcelPricing)

                // Posting with zero delay runs the scroll reset after the queued layout pass of
                // the new adapter, and it is skipped when the view has already gone.
                parcelClassesListView!!.postDelayed({
                    view?.let {
                        val scrollView = view!!.findViewById<ScrollView>(R.id.scrollView)
                        scrollView.scrollY = 0
                    }
                }, 0)
            }

            // On failure only the spinner is hidden; the list keeps whatever adapter it had
            // before.
            override fun onError(err: RestError<HermesValidationError>) {
                hideLoadingSpinner()
                InfoDialog.handleApiError(activity, err)
            }
        })
    }

    /**
     * Builds the list from a Firestore document when its "enabled" field is true. Each entry of
     * "transactionCodes" maps a class key to a price, and the key HP is skipped for international
     * shipments while XS is skipped for national ones.
     */
    private fun buildTransactionPrices(result: List<ParcelPricing>?) {
        var transactionPrices = ArrayList<ParcelPricing>()
        firestoreDb.collection("PayPalConfig").document("testTransactions").get()
                .addOnSuccessListener { document ->
                    if (document.data?.get("enabled") as? Boolean == true) {
                        val transactionData = document.data?.get("transactionCodes")
                        (transactionData as Map<String, Any?>).forEach { (key, value) ->
                            if ((isNationalShipment && "XS" == key) || (!isNationalShipment && "HP" == key)) {
                            } else {
                                // Numbers and numeric strings become a Double and any other type
                                // becomes 0.0. A null value gives a null price, so the server
                                // pricing for that key is kept if the result contains one.
                                var price = value?.let {
                                    when (value) {
                                        is Double -> value.toDouble()
                                        is Int -> value.toDouble()
                                        is String -> value.toDouble()
                                        is Long -> value.toDouble()
                                        else -> 0.0
                                    }
                                } ?: (value as Double?)

                                val parcelPrice = result?.find { it.getParcelClass() == key }
                                if (price != null) {
                                    // A configured price overrides the server price, and the same
                                    // ONLINE price is used for both the PAKETSHOP and SHOP2SHOP
                                    // shipment types.
                                    transactionPrices.add(ParcelPricing(key,
                                            arrayOf(ParcelShipmentType("PAKETSHOP", arrayOf(ParcelShipmentPrice("ONLINE", price.toDouble()))),
                                                    ParcelShipmentType("SHOP2SHOP", arrayOf(ParcelShipmentPrice("ONLINE", price.toDouble())))
                                            )))
                                } else {
                                    parcelPrice?.let {
                                        transactionPrices.add(it)
                                    }
                                }
                            }
                        }
                    }
                }.addOnCompleteListener {
                    // Entries are sorted by the length value of the ParcelClasses entry for each
                    // key, and a null key is treated as HP. This runs on completion, so a failed
                    // or disabled read still falls through to the server result.
                    if (transactionPrices.size > 1) {
                        transactionPrices.sortWith(compareBy({ ParcelClasses.classForValue(it.getParcelClass() ?: "HP").length }))
                    }

                    // The server result is used whenever no configured entry was collected.
                    val data = if (transactionPrices.isEmpty()) result else transactionPrices
                    setParcelClasses(data)

                    parcelClassesListView!!.postDelayed({
                        view?.let {
                            val scrollView = view!!.findViewById<ScrollView>(R.id.scrollView)
                            scrollView.scrollY = 0
                        }
                    }, 0)
                }
    }

    private fun jumpToDeliveryType() {
        val service = DI.get(ParcelLabelService::class.java)
        val parcelLabel = parcelLabel
        // The label is saved before the delivery-type dialog opens. A false result does nothing,
        // and a null result fails at the non-null assertion.
        service.addOrUpdateParcelLabels(listOf(parcelLabel!!), Callback { result ->
            if (result!!) {
                this@ParcelClassFragment.showDialog(DeliveryTypeFragment.instance(this@ParcelClassFragment.parcelId))
            }
        })
    }

    private fun onChooseCountry() {
        val fm = fragmentManager
        if (fm != null) {
            // The country dialog is created with this fragment passed in, and its choice returns
            // through onActivityResult under DeliveryCountryFragment.REQUEST_CODE. The current
            // country is preselected; a null code is passed as the string "null".
            val dlg = DeliveryCountryFragment.instance(this)
            dlg.setSelectedCountryCode(getTargetCountryCode().toString())
            dlg.show(fm, null)
        }
    }

    private fun onCalculate() {
        if (fragmentManager != null) {
            val targetCountryCode = getTargetCountryCode()
            // The target country is passed along, so the calculator can price dimensions for that
            // country.
            val b = ParcelClassCalculatorFragment.instance(this, targetCountryCode!!)
            b.show(fragmentManager!!, null)
        }
    }

    private fun onInfo() {
        Utils.nonNull(activity)

        // Shop-to-shop is checked first, so a national shop-to-shop label gets the shop-to-shop
        // text rather than the national one.
        val message: Int = when {
            this.isShop2Shop -> R.string.parcel_label_info_shop2shop
            isNationalShipment -> R.string.parcel_label_info
            else -> R.string.parcel_label_info_international
        }

        val alertDialog = AlertDialog.Builder(activity!!)
        alertDialog.setTitle("Hinweis")
        alertDialog.setMessage(message)
        alertDialog.setPositiveButton(R.string.button_ok, null)
        alertDialog.show()
    }

    private fun onNext() {
        Utils.nonNull(activity)

        // Exactly one checked row is required; otherwise the user is asked to choose a class. On a
        // successful save, shop-to-shop labels go on to the receiver-shop step and all others to
        // the receiver-address step.
        if (parcelClassesListView!!.checkedItemCount == 1) {
            val classToSave = parcelClassAdapter!!.getParcelClass(parcelClassAdapter!!.checkedPosition)

            // apply changes the shared parcelLabel object itself, so the class is set in memory
            // even if the save then fails.
            val updatedParcelLabel = parcelLabel!!.apply { parcelClass = classToSave }
            val service = DI.get(ParcelLabelService::class.java)
            service.addOrUpdateParcelLabels(listOf(updatedParcelLabel), Callback { result ->
                if (result!!) {
                    showDialog(if (parcelLabel!!.isShop2Shop) ReceiverShopFragment.instance(parcelLabel!!.id) else ReceiverFragment.instance(parcelLabel!!.id))

                } else {
                    val alertDialogBuilder = AlertDialog.Builder(activity!!)
                    alertDialogBuilder.setMessage("Paketschein konnte nicht angelegt werden. Dies sollte nie passieren.")
                    alertDialogBuilder.setPositiveButton(R.string.button_ok, null)
                    alertDialogBuilder.show()
                }
            })
        } else {
            val alertDialogBuilder = AlertDialog.Builder(activity!!)
            alertDialogBuilder.setMessage("Bitte wähle eine Paketklasse.")
            alertDialogBuilder.setPositiveButton(R.string.button_ok, null)
            alertDialogBuilder.show()
        }
    }

    private val isNationalShipment: Boolean
        get() {
            // Only the Germany country code counts as national, whether it comes from a picked
            // country or from the label.
            return getTargetCountryCode() == TargetCountryItem.germany.countryCode
        }

    private val isShop2Shop: Boolean
        get() = parcelLabel?.deliveryType == DeliveryType.SHOP_TO_SHOP

    /**
     * A country picked in the dialog takes priority over the label. Without a pick, parcelLabel
     * must already be loaded or this call throws.
     */
    private fun getTargetCountryCode(): String? {
        return if (targetCountry != null)
            targetCountry!!.countryCode
        else
            parcelLabel!!.targetCountry
    }

    private fun handleParcelClassResult(data: Intent?) {
        Utils.nonNull(activity)
        if (data != null) {
            showLoadingSpinner()
            // Missing dimensions fall back to ParcelDimension.unvalid, so the pricing request
            // still runs and its answer decides the outcome.
            var parcelDimensions = ParcelClassCalculatorFragment.getResult(data)
            if (parcelDimensions == null) {
                parcelDimensions = ParcelDimension.unvalid
            }
            // An earlier calculation is cancelled, so only the latest dimensions can select a
            // class.
            calculateClassTask?.cancel()

            val pricingService = DI.get(PricingService::class.java)
            calculateClassTask = pricingService.getPricingItemInBackground(null, parcelDimensions!!.width, parcelDimensions!!.length, parcelDimensions!!.height, getTargetCountryCode()!!, object : ResultOrErrorCallback<ParcelPricing, RestError<HermesValidationError>> {
                override fun onResult(parcelPricing: ParcelPricing?) {
                    hideLoadingSpinner()

                    if (parcelPricing == null) {
                        val alertDialogBuilder = AlertDialog.Builder(activity!!)
                        alertDialogBuilder.setMessage(R.string.message_error_no_matching_parcel_class)
                        alertDialogBuilder.setPositiveButton(R.string.button_ok, null)
                        alertDialogBuilder.show()
                    } else {
                        val parcelClass = ParcelClasses.classForValue(parcelPricing.getParcelClass()!!)

                        // For shop-to-shop labels, a class the remote configuration does not
                        // support only triggers a warning; the class is still selected below.
                        if (parcelLabel!!.deliveryType == DeliveryType.SHOP_TO_SHOP &&
                                !DI.get(RemoteConfigService::class.java).remoteConfiguration.isSupportedShop2ShopClass(parcelClass.classId)) {
                            InfoDialog.showAlertDialog(
                                    context,
                                    getString(R.string.parcel_label_error_shop2shop_calculate_title),
                                    getString(R.string.parcel_label_error_shop2shop_calculate_message))
                        }

                        // If the list never loaded, it is built from this single result, so that
                        // the selection below has an adapter.
                        if (parcelClassAdapter == null) {
                            setParcelClasses(listOf(parcelPricing))
                        }

                        // If the adapter cannot select the calculated class, the list is cut down
                        // to that one class and it is selected there. For example, a calculated XS
                        // against a domestic HP/S/M/L list leaves a one-row XS list.
                        if (!parcelClassAdapter!!.selectParcelClass(parcelClass)) {
                            // Selected class was not supported, so only show the correct class
                            setParcelClasses(listOf(parcelPricing))
                            parcelClassAdapter!!.selectParcelClass(parcelClass)
                        }

                        if (view != null) {
                            // The liability info is shown only for HP and hidden for every other
                            // class.
                            showLiabilityInfo(if (parcelClass === ParcelClasses.HP) View.VISIBLE else View.GONE)
                        }
                        // The list's checked state is synced to the adapter's position, and Next
                        // is enabled without a second check.
                        parcelClassesListView!!.setItemChecked(parcelClassAdapter!!.checkedPosition, true)
                        nextButton!!.isEnabled = true
                    }
                }

                override fun onError(err: RestError<HermesValidationError>) {
                    hideLoadingSpinner()
                    InfoDialog.handleApiError(activity, err)
                }
            })
        }
    }


    private fun hideLoadingSpinner() {
        parcelClassesListView!!.visibility = View.VISIBLE
        // The view with id startContainer is the progress bar; it and the list are always toggled
        // as opposites.
        val loadingView = requireView().findViewById<ProgressBar>(R.id.startContainer)
        loadingView.visibility = View.GONE
    }

    private fun showLoadingSpinner() {
        parcelClassesListView!!.visibility = View.GONE
        val loadingView = requireView().findViewById<ProgressBar>(R.id.startContainer)
        loadingView.visibility = View.VISIBLE
    }

    /**
     * Called by background task when list has been loaded
     */
    internal fun setParcelClasses(parcelClasses: List<ParcelPricing>?) {
        hideLoadingSpinner()

        // hideLoadingSpinner runs first, so even an empty result or a detached fragment leaves the
        // spinner hidden.
        if (parcelClasses == null || parcelClasses.isEmpty() || activity == null) {
            return
        }

        // The checked index survives the adapter swap. It is an index and not a class, so if the
        // new list has a different order, the same row number can point to another class.
        val selectedPosition = if (parcelClassAdapter == null) -1 else parcelClassAdapter!!.checkedPosition
        // parcelLabel and its delivery type must both be set by now, because the adapter renders
        // per delivery type.
        parcelClassAdapter = ParcelClassAdapter(activity!!, parcelClasses, parcelLabel!!.deliveryType!!)
        parcelClassAdapter!!.checkedPosition = selectedPosition
        parcelClassesListView!!.setAdapter(parcelClassAdapter)
        if (selectedPosition != -1) {
            parcelClassesListView!!.setItemChecked(selectedPosition, true)
        }

        // A class stored on the label overrides the kept index. Its id is matched against each
        // pricing's class key, and the first match is selected.
        if (arguments == null || parcelLabel!!.parcelClass == null) {
            return
        }

        val selectedParcelClassId = parcelLabel!!.parcelClass!!.id
        var pos = 0
        for (pricing in parcelClasses) {
            if (pricing.getParcelClass() == selectedParcelClassId) {
                setClassSelected(pos)
                break
            }
            pos++
        }
    }

    private fun setClassSelected(position: Int) {
        // Rows the adapter marks as not selectable leave the current selection and the Next button
        // unchanged.
        if (parcelClassAdapter!!.isSelectable(position)) {
            parcelClassAdapter!!.checkedPosition = position
            parcelClassesListView!!.setItemChecked(position, true)
            nextButton!!.isEnabled = true
        }
        // The liability info is hidden whenever the adapter is not on the smallest class; this
        // method never shows it.
        if (!parcelClassAdapter!!.isSmallestClass) {
            showLiabilityInfo(View.GONE)
        }
    }

    private fun showLiabilityInfo(visibility: Int) {
        // Does nothing once the view is destroyed, so late callbacks can call it.
        val view = this.view ?: return

        val layout = view.findViewById<LinearLayout>(R.id.parcelClassInfoTextLiabilityLayout)
        layout.visibility = visibility
    }


    private fun handleCountryResult(data: Intent?) {
        data?.let { intent ->
            val result = DeliveryCountryFragment.getResult(intent)
            result?.let { targetCountryItem ->
                targetCountry = targetCountryItem
                // The label takes the new country code, and its display label is refreshed. The
                // class list is then reloaded, because prices and the first class (HP or XS)
                // depend on the country.
                parcelLabel!!.updateCountryCode(targetCountryItem.countryCode!!)
                updateCountryLabel()
                loadParcelClasses()
            }
        }
    }

    private fun setupOnBackPressListener() {
        val dialog = dialog

        // Any event with the back key code is handled, both key-down and key-up. The first
        // fragment in the manager gets onResume called directly so it can refresh, and then this
        // dialog is dismissed.
        dialog?.setOnKeyListener { di, keyCode, event ->
            var handled = false

            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                val fm = this@ParcelClassFragment.fragmentManager
                val fragments = fm?.fragments
                fragments?.get(0)?.onResume()

                dismiss()
                handled = true
            }

            handled
        }
    }

    private fun updateCountryLabel() {
        // A picked country is shown first; otherwise the label code "AUT" shows Austria, and every
        // other stored code, including null, shows Germany. For example, a label stored with "FRA"
        // and no pick still shows the German flag.
        var countryDisplayLabel = TargetCountryItem.germany.toEmojiFlagString()
        if (targetCountry != null) {
            countryDisplayLabel = targetCountry!!.toEmojiFlagString()
        } else if (parcelLabel!!.targetCountry == "AUT") {
            countryDisplayLabel = TargetCountryItem.austria.toEmojiFlagString()
        }

        val targetCountryBtn = requireView().findViewById<Button>(R.id.targetCountryBtn)
        targetCountryBtn.text = countryDisplayLabel
    }
}
