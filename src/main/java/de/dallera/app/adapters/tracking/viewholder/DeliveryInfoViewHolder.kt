/*
 * Fills one RecyclerView row for a tracking item with its expected or actual delivery time and the
 * state of a preferred-delivery booking. bind stores the shipment, reloads its booking info from
 * TrackingItemsStorageService, then fills the delivery section and the preferred-service section,
 * where checkBooking picks one display routine from the booking status. Bookable details arrive
 * asynchronously through EDLService once a postal code is known, either stored or typed into a
 * dialog, and shop addresses through the application's shops service. Every asynchronous callback
 * compares the tracking id it started with against the current shipment, because the holder may be
 * rebound to another item before the result arrives.
 */
package de.dallera.app.adapters.tracking.viewholder

import android.app.Activity
import android.content.DialogInterface
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import de.dallera.app.HermesApplication
import de.dallera.app.R
import de.dallera.app.adapters.tracking.interfaces.OnShipmentDetailActionListener
import de.dallera.app.models.ShipmentDirection
import de.dallera.app.models.ShopsItem
import de.dallera.app.models.TrackingItem
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.edl.BookableDetails
import de.dallera.app.models.gson.edl.BookableInfo
import de.dallera.app.services.DI
import de.dallera.app.services.EDLService
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.services.TrackingItemsStorageService
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog
import de.dallera.app.util.disable
import de.dallera.app.util.enable
import de.dallera.app.util.format
import de.dallera.app.util.hide
import de.dallera.app.util.show
import de.dallera.app.util.weekday
import de.dallera.app.widgets.ClearableEditText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * activity is needed only to reach the HermesApplication in loadShop and as the context handed to
 * EDLService; with it null, shop addresses are never loaded.
 */
class DeliveryInfoViewHolder(val view: View, val listener: OnShipmentDetailActionListener?,
                             var activity: Activity? = null) : RecyclerView.ViewHolder(view) {

    /**
     * Set by bind and read by every display routine; async callbacks compare against its
     * trackingId to detect that the row was recycled.
     */
    var shipment : TrackingItem? = null
    /**
     * Cached booking state for the current shipment, replaced by bind, askForPostalCode and the
     * EDL detail callback; checkBooking and setupBookedServiceDialog read it.
     */
    var bookingInfo : BookableInfo? = null
    /**
     * Parses statusHistory dates with a numeric zone offset for the delivered-time fallback in
     * showDeliveredInfo.
     */
    private val historyDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMANY)

    /**
     * Leaves the book button disabled and shows the not-bookable texts with the disabled icon.
     */
    private fun displayNotBookable() {
        enable(view.findViewById<Button>(R.id.bookBtn))
        disable(view.findViewById<Button>(R.id.bookBtn))
        hide(view.findViewById<Button>(R.id.bookedInfoBtn))

        show(view.findViewById<TextView>(R.id.preferredServiceLineOne))
        show(view.findViewById<TextView>(R.id.preferredServiceLineTwo))

        view.findViewById<TextView>(R.id.preferredServiceLineOne).setText(view.resources.getString(R.string.edl_booked_service_title_not_bookable))
        view.findViewById<TextView>(R.id.preferredServiceLineTwo).setText(view.resources.getString(R.string.edl_booked_service_detail_not_bookable))
        view.findViewById<ImageView>(R.id.preferredServiceIcon).setImageResource(R.drawable.vector_preferred_service_disabled)
    }

    private fun displayBookable() {
        enable(view.findViewById<Button>(R.id.bookBtn))
        hide(view.findViewById<Button>(R.id.bookedInfoBtn))

        show(view.findViewById<TextView>(R.id.preferredServiceLineOne))
        show(view.findViewById<TextView>(R.id.preferredServiceLineTwo))

        view.findViewById<TextView>(R.id.preferredServiceLineOne).setText(view.resources.getString(R.string.edl_booked_service_title_bookable))
        view.findViewById<TextView>(R.id.preferredServiceLineTwo).setText(view.resources.getString(R.string.edl_booked_service_detail_bookable))
        view.findViewById<ImageView>(R.id.preferredServiceIcon).setImageResource(R.drawable.vector_preferred_service_primary)
    }

    /**
     * Line one comes from the booked status type. Line two starts with the booked description,
     * then is replaced by the shop address, either cached in details or fetched by loadShop.
     * Without details but with a stored zip, details are requested, and the callback's
     * checkBooking redraws the row; with neither, only the button that asks for a postal code is
     * shown.
     */
    private fun displayBookedService() {
        disable(view.findViewById<Button>(R.id.bookBtn))
        hide(view.findViewById<Button>(R.id.bookedInfoBtn))

        show(view.findViewById<TextView>(R.id.preferredServiceLineOne))
        show(view.findViewById<TextView>(R.id.preferredServiceLineTwo))

        val bookingInfo = this.bookingInfo

        if (bookingInfo != null) {
            val status = bookingInfo.status
            if (status != null) {
                view.findViewById<ImageView>(R.id.preferredServiceIcon).setImageResource(status.getBookedInfo().icon)
                view.findViewById<TextView>(R.id.preferredServiceLineOne).setText(view.resources.getString(R.string.edl_booked_service_type, status.getBookedInfo().type))
            }
        }

        if (bookingInfo != null) {
            val details = bookingInfo.details
            if (details != null) {
                view.findViewById<TextView>(R.id.preferredServiceLineTwo).setText(details.getBookedDescription(true))
                val shop = details.bookedShop
                if (shop != null) {
                    view.findViewById<TextView>(R.id.preferredServiceLineTwo).setText(shop.formattedAddress())
                } else {
                    val shopId = details.getShopId()
                    if (shopId != null) {
                        // The callback only fires when the holder still shows the same shipment,
                        // so a late result cannot overwrite another item's row.
                        loadShop(shopId) { shop ->
                            view.findViewById<TextView>(R.id.preferredServiceLineTwo).setText(shop.formattedAddress())
                        }
                    }
                }
            } else {
                val zip = bookingInfo.zip
                if (zip != null) {
                    // The result goes through edlDetailCallback, which stores the details and
                    // calls checkBooking again, landing back here with details present.
                    onPostalCodeEntered(zip)
                    view.findViewById<TextView>(R.id.preferredServiceLineTwo).setText("Lade Info ...")
                } else {
                    displayBookedServiceButton()
                }
            }
        }
        // Called again so the tap dialog matches the bookingInfo just drawn.
        setupBookedServiceDialog()
    }

    /**
     * Swaps both text lines for the button that opens askForPostalCode.
     */
    private fun displayBookedServiceButton() {
        hide(view.findViewById<TextView>(R.id.preferredServiceLineOne))
        hide(view.findViewById<TextView>(R.id.preferredServiceLineTwo))
        show(view.findViewById<Button>(R.id.bookedInfoBtn))
    }

    /**
     * trackingId is captured now, with "-1" when there is no shipment, so the result can be
     * matched later. Nothing happens when activity is null, its application is not a
     * HermesApplication, or shopsService is null; errors are ignored. processResult runs only when
     * a shop came back, bookingInfo still has details and the shipment is unchanged.
     */
    private fun loadShop(shopId: String, processResult: (ShopsItem) -> Unit) {
        val trackingId = shipment?.trackingId ?: "-1"
        (activity?.application as? HermesApplication)?.let { app ->
            app.shopsService?.let {
                it.getShopInBackground(null, shopId, object : ResultOrErrorCallback<ShopsItem, RestError<HermesValidationError>> {
                    override fun onResult(shop: ShopsItem?) {
                        shop?.let { shop ->
                            bookingInfo?.let {
                                it.details?.let { details ->
                                    if (shipmentIsStillTheSame()) {
                                        details.bookedShop = shop
                                        // Persisting the shop means the next bind finds bookedShop
                                        // set and skips the network call.
                                        app.trackingItemsStorageService.storeToBookingInfo(trackingId, details)
                                        processResult(shop)
                                    }
                                }
                            }
                        }
                    }

                    private fun shipmentIsStillTheSame(): Boolean {
                        return trackingId == shipment?.trackingId
                    }

                    override fun onError(err: RestError<HermesValidationError>) {
                        // do nothing
                    }
                })
            }
        }
    }

    /**
     * Shown when the booking status is missing or bookables exist but the state is too advanced.
     */
    private fun displayNotBookableAnymore() {
        disable(view.findViewById<Button>(R.id.bookBtn))
        hide(view.findViewById<Button>(R.id.bookedInfoBtn))

        show(view.findViewById<TextView>(R.id.preferredServiceLineOne))
        show(view.findViewById<TextView>(R.id.preferredServiceLineTwo))

        // newState 5 selects the already-delivered strings, 4 the not-bookable-anymore strings,
        // and any other value, including null, the unknown strings.
        if (shipment?.newState == 5) {
            view.findViewById<TextView>(R.id.preferredServiceLineOne).setText(view.resources.getString(R.string.edl_booked_service_title_already_delivered))
            view.findViewById<TextView>(R.id.preferredServiceLineTwo).setText(view.resources.getString(R.string.edl_booked_service_detail_already_delivered))
        } else if (shipment?.newState == 4) {
            view.findViewById<TextView>(R.id.preferredServiceLineOne).setText(view.resources.getString(R.string.edl_booked_service_title_not_bookable_anymore))
            view.findViewById<TextView>(R.id.preferredServiceLineTwo).setText(view.resources.getString(R.string.edl_booked_service_detail_not_bookable_anymore))
        } else {
            view.findViewById<TextView>(R.id.preferredServiceLineOne).setText(view.resources.getString(R.string.edl_booked_service_title_not_bookable_unknown))
            view.findViewById<TextView>(R.id.preferredServiceLineTwo).setText(view.resources.getString(R.string.edl_booked_service_detail_not_bookable_unknown))
        }

        view.findViewById<ImageView>(R.id.preferredServiceIcon).setImageResource(R.drawable.vector_preferred_service_disabled)
    }

    /**
     * hasBookables is tested before isBooked, so a status with both shows the bookable branch. A
     * missing bookingInfo or a missing status both end in displayNotBookableAnymore.
     */
    private fun checkBooking() {
        bookingInfo?.let { bookingInfo ->
            bookingInfo.status?.let { status ->
                if (status.hasBookables) {
                    displayBooking()
                } else if (status.isBooked()) {
                    displayBookedService()
                } else {
                    displayNotBookable()
                }
            } ?: displayNotBookableAnymore()
        } ?: displayNotBookableAnymore()
    }

    private fun displayBooking() {
        // Both shipment and newState must be non-null here or this throws. A state of 3 shows the
        // bookable view; 4 or above shows the not-bookable-anymore view.
        if (shipment!!.newState!! < 4)
            displayBookable()
        else
            displayNotBookableAnymore()
    }

    /**
     * shipmentId is captured per request. A result for a shipment this holder no longer shows is
     * dropped without being stored.
     */
    private fun edlDetailCallback(shipmentId: String): ResultOrErrorCallback<BookableDetails, RestError<HermesValidationError>> {
        return object : ResultOrErrorCallback<BookableDetails, RestError<HermesValidationError>> {
            override fun onResult(t: BookableDetails?) {
                if (shipment?.trackingId == shipmentId) {
                    // storeToBookingInfo returns the merged booking info, which becomes the new
                    // cached state before the row is redrawn.
                    bookingInfo = DI.get(TrackingItemsStorageService::class.java).storeToBookingInfo(shipmentId, t)
                    checkBooking()
                }
            }

            override fun onError(err: RestError<HermesValidationError>) {
                // Only the first API error's message is shown; errors without API errors stay
                // silent.
                if (err.hasApiErrors())
                    InfoDialog.showAlertDialog(view.context, view.resources.getString(R.string.title_error),
                            err.apiErrors?.get(0)?.message)
            }
        }
    }

    /**
     * Does nothing without a shipment; its trackingId must be non-null.
     */
    private fun onPostalCodeEntered(postalCode: String) {
        shipment?.let {
            DI.get(EDLService::class.java).getBookableDetails(activity, it.trackingId!!, postalCode, edlDetailCallback(it.trackingId!!))
        }
    }

    /**
     * Storage is reread first, so a zip saved since bind is used directly and no dialog appears.
     */
    private fun askForPostalCode() {
        this.bookingInfo = readBookingInfo()
        val bookingInfo = this.bookingInfo

        bookingInfo?.let { it.zip?.let { zip -> onPostalCodeEntered(zip); return@askForPostalCode } }

        // Inflating against the row supplies layout params without attaching; the row view must be
        // a ViewGroup for the cast to succeed.
        val rootView = LayoutInflater.from(view.context).inflate(R.layout.dialog_shipment_access_prefered_service, view as ViewGroup, false)
        val postalCode = rootView.findViewById<ClearableEditText>(R.id.edit)
        // Caps the input at five characters; whatever was typed is sent as the postal code when OK
        // is pressed.
        postalCode.filters = arrayOf(InputFilter.LengthFilter(5))

        AlertDialog.Builder(rootView.context).apply {
            setTitle(R.string.edl_title_postalcode_access)
            setMessage(R.string.edl_message_postalcode_access)
            setView(rootView)

            setPositiveButton(R.string.button_ok, { _, _ -> onPostalCodeEntered(postalCode.text.toString()) })
            setNegativeButton(R.string.button_cancel, null)
        }.show()
    }

    /**
     * Used for shipments going out from the user, where the preferred-service section does not
     * apply.
     */
    private fun hidePreferredService() {
        hide(view.findViewById<ImageView>(R.id.preferredServiceIcon))
        hide(view.findViewById<TextView>(R.id.preferredServiceLineOne))
        hide(view.findViewById<TextView>(R.id.preferredServiceLineTwo))
        hide(view.findViewById<Button>(R.id.bookBtn))
        hide(view.findViewById<Button>(R.id.bookedInfoBtn))
        hide(view.findViewById<Button>(R.id.helpBtn))
    }

    /**
     * Returns null without a shipment; otherwise the shipment's trackingId must be non-null.
     */
    private fun readBookingInfo(): BookableInfo? {
        shipment?.let { return DI.get(TrackingItemsStorageService::class.java).getBookingInfoOfShipment(it.trackingId!!) }
        return null
    }

    /**
     * Listeners are reassigned on every bind, replacing those of the item this row showed before.
     */
    private fun setupPreferredService() {
        shipment?.let {
            if (it.shipmentDirection == ShipmentDirection.FROM_ME) {
                hidePreferredService()
                return
            }
        }
        // Restores views that hidePreferredService may have hidden while this row showed an
        // outgoing shipment; bookedInfoBtn stays under the control of the display routines.
        show(view.findViewById<Button>(R.id.bookBtn))
        show(view.findViewById<Button>(R.id.helpBtn))
        show(view.findViewById<ImageView>(R.id.preferredServiceIcon))

        view.findViewById<Button>(R.id.bookBtn).setOnClickListener {
            listener?.onPreferredService()
        }

        view.findViewById<Button>(R.id.bookedInfoBtn).setOnClickListener {
            askForPostalCode()
        }

        view.findViewById<Button>(R.id.helpBtn).setOnClickListener {
            listener?.onPreferredFaq()
        }
        // Runs before checkBooking; when checkBooking reaches displayBookedService the dialog is
        // set up a second time.
        setupBookedServiceDialog()
        checkBooking()
    }

    /**
     * The row becomes tappable only when details exist and the status reports booked. Title and
     * message are captured in locals that the click listener reads at tap time, so values filled
     * in later by loadShop still appear.
     */
    private fun setupBookedServiceDialog() {
        val bookingInfo = this.bookingInfo

        val layout = view.findViewById<ConstraintLayout>(R.id.preferredServiceLayout)

        // Clearing the listener keeps a recycled row from opening the previous item's dialog.
        if (bookingInfo?.details == null || bookingInfo.status?.isBooked() != true) {
            layout.isClickable = false
            layout.setOnClickListener(null)
            return
        }

        var title : CharSequence? = null
        var message : CharSequence? = null
        var positionAction: DialogInterface.OnClickListener? = null

        bookingInfo.status?.let { status ->
            title = view.resources.getString(R.string.edl_booked_service_type, status.getBookedInfo().type)
            // The shop action is offered only for a parcel-shop booking.
            if (status.parcelShop.isBooked)
                positionAction = DialogInterface.OnClickListener { dialog, which ->
                    this@DeliveryInfoViewHolder.listener?.openShopOnMap(bookingInfo.details?.getShopId())
                }
        }

        bookingInfo.details?.let { details ->
            message = details.getBookedDescription(true)
            val shopId = details.getShopId()
            // The address replaces the description only when a shop action exists and a shop id is
            // known; an asynchronously loaded address lands in the captured message.
            if (positionAction != null && shopId != null) {
                details.bookedShop?.let { message = it.formattedAddress() }
                        ?: loadShop(shopId) { shop -> message = shop.formattedAddress() }
            }
        }

        layout.isClickable = true
        layout.setOnClickListener {
            AlertDialog.Builder(view.context).apply {
                setTitle(title)
                setMessage(message)
                setPositiveButton(R.string.button_ok, null)
                positionAction?.let {
                    // The shop action sits on the negative button beside OK and opens the shop on
                    // the map through the listener.
                    setNegativeButton("SHOP ANZEIGEN", it)
                }
                show()
            }
        }
    }


    /**
     * Falls back to placeholders when there is no expected delivery item or it has no date. The
     * short description is preferred, with the raw date as fallback.
     */
    private fun displayDeliveryInfo() {
        val estimatedDelivery = shipment?.expectedDeliveryItem

        if (estimatedDelivery == null || estimatedDelivery.date == null) {
            displayUnknownDeliveryInfo()
            return
        }

        show(view.findViewById<ConstraintLayout>(R.id.expectedDeliveryLayout))
        view.findViewById<TextView>(R.id.expectedDelivery).setText(estimatedDelivery.getShortDescription(view.resources) ?: estimatedDelivery.date)
        view.findViewById<TextView>(R.id.expectedDeliveryLabel).setText(estimatedDelivery.getLabel(view.resources))
        // Re-enables the fields because displayUnknownDeliveryInfo disables them on rows that may
        // be recycled.
        enable(view.findViewById<TextView>(R.id.deliveryWeekday))
        enable(view.findViewById<TextView>(R.id.deliveryDate))
        view.findViewById<TextView>(R.id.deliveryWeekday).setText(estimatedDelivery.expectedWeekday)
        view.findViewById<TextView>(R.id.deliveryDate).setText(estimatedDelivery.shortDate)
    }

    /**
     * Shows placeholder texts and disables the weekday and date fields so they render as
     * unavailable.
     */
    private fun displayUnknownDeliveryInfo() {
        show(view.findViewById<ConstraintLayout>(R.id.expectedDeliveryLayout))
        view.findViewById<TextView>(R.id.expectedDelivery).setText("noch kein Termin bekannt")
        view.findViewById<TextView>(R.id.expectedDeliveryLabel).setText("voraussichtlicher Liefertag")
        view.findViewById<TextView>(R.id.deliveryWeekday).setText("--")
        view.findViewById<TextView>(R.id.deliveryDate).setText("--.--")
        disable(view.findViewById<TextView>(R.id.deliveryWeekday))
        disable(view.findViewById<TextView>(R.id.deliveryDate))
    }

    private fun showDeliveredInfo() {
        // lastModified wins; otherwise the first status-history entry's date is parsed. If neither
        // yields a date, the whole delivery layout is hidden.
        var delivered = shipment?.lastModified ?: shipment?.shipment?.statusHistory?.firstOrNull()?.date?.let { historyDateFormat.parse(it) }
        delivered?.let {
            val date = it.format("HH:mm")

            show(view.findViewById<ConstraintLayout>(R.id.expectedDeliveryLayout))
            view.findViewById<TextView>(R.id.expectedDelivery).setText("um " + date + " Uhr")
            view.findViewById<TextView>(R.id.expectedDeliveryLabel).setText(view.resources.getString(R.string.tracking_label_delivered))
            view.findViewById<TextView>(R.id.deliveryWeekday).setText(Date().weekday(it))
            view.findViewById<TextView>(R.id.deliveryDate).setText(it.format("dd.MM"))
        } ?: hide(view.findViewById<ConstraintLayout>(R.id.expectedDeliveryLayout))
    }

    private fun setupExpectedDeliveryInfo() {
        // newState 5 shows when the parcel was delivered instead of the expected date.
        if (shipment?.newState == 5)
            showDeliveredInfo()
        else
            displayDeliveryInfo()
    }

    /**
     * The shipment is set first because every routine reads it, and bookingInfo is loaded before
     * setupPreferredService, which decides from it.
     */
    fun bind(shipment: TrackingItem) {
        this.shipment = shipment
        bookingInfo = readBookingInfo()
        setupExpectedDeliveryInfo()
        setupPreferredService()
    }
}
