/*
 * Binds one tracked shipment to a list row: name, tracking id, state icon, update badge, delivered
 * mark, expected or actual delivery time, and a preferred-service area that is filled in
 * asynchronously. bind stores the shipment, listener and cached booking info in fields, then runs
 * the setup steps; checkForPreferredService may start an EDLService status request whose callback
 * stores the result and calls checkBooking again. The postal-code dialog follows the same path
 * through getBookableDetails and edlDetailCallback. Because the holder is recycled, every async
 * callback compares the tracking id it captured with the shipment currently bound and drops
 * results for any other shipment.
 */
package de.dallera.app.adapters.tracking.viewholder

import android.app.Activity
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.dallera.app.HermesApplication
import de.dallera.app.R
import de.dallera.app.adapters.tracking.interfaces.OnShipmentClickListener
import de.dallera.app.models.ShipmentDirection
import de.dallera.app.models.ShopsItem
import de.dallera.app.models.TrackingItem
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.edl.BookableDetails
import de.dallera.app.models.gson.edl.BookableInfo
import de.dallera.app.models.gson.edl.BookableStatus
import de.dallera.app.services.DI
import de.dallera.app.services.EDLService
import de.dallera.app.services.RemoteConfigService
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.services.TrackingItemsStorageService
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.DateUtil
import de.dallera.app.util.InfoDialog
import de.dallera.app.util.hide
import de.dallera.app.util.show
import de.dallera.app.util.weekday
import de.dallera.app.widgets.ClearableEditText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ShipmentViewHolder(val view: View, val activity: Activity? = null) : RecyclerView.ViewHolder(view) {
    /**
     * Set by bind and read by the async callbacks to tell whether the row still shows the shipment
     * a request was made for.
     */
    var shipment: TrackingItem? = null
    var listener: OnShipmentClickListener? = null
    /**
     * Booking state for the bound shipment, loaded from storage in bind and replaced whenever a
     * status or details callback stores a fresh result; needToCheckForBooking, checkBooking and
     * displayBookedService all read this field.
     */
    var bookingInfo: BookableInfo? = null
    
    private val timeOutFormat = SimpleDateFormat("HH:mm", Locale.GERMANY)
    private val dateOutFormat = SimpleDateFormat("dd.MM", Locale.GERMANY)
    
    /**
     * Parses status history dates whose zone is a numeric offset such as +0100, because the
     * pattern letter Z expects that form.
     */
    private val historyDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMANY)
    
    private fun setupDeliveryStamp(item: TrackingItem) {
       // State 5 is treated as delivered here, in isDelivered and in setupExpectedDeliveryInfo.
       view.findViewById<ImageView>(R.id.shipmentDeliveredMark).visibility = if (item.newState == 5) View.VISIBLE else View.GONE
    }
    
    private fun setupExpectedDeliveryInfo(item: TrackingItem) {
        // Hiding first resets a recycled row, so a shipment with no expected delivery item keeps
        // the section hidden, even when it is delivered.
        hideDeliverySection()
        
        val expectedDeliveryItem = item.expectedDeliveryItem
        if (expectedDeliveryItem != null && !expectedDeliveryItem.isEmpty()) {
            // A non-empty expectation is ignored once the shipment is delivered, so the actual
            // delivery time is shown instead.
            if (item.newState == 5) {
                setDeliveredInfo(item)
                return
            }
            
            showDeliverySection()
            view.findViewById<TextView>(R.id.shipmentDeliveryDesc).text = expectedDeliveryItem.getLabel(view.resources)
            
            val shortDescription = expectedDeliveryItem.getShortDescription(view.resources)
            // Falls back to the raw date string when no short description can be built.
            view.findViewById<TextView>(R.id.shipmentDeliveryTime).text = shortDescription ?: expectedDeliveryItem.date
            view.findViewById<TextView>(R.id.shipmentDeliveryDate).text = expectedDeliveryItem.shortDate
            view.findViewById<TextView>(R.id.shipmentDeliveryWeekday).text = expectedDeliveryItem.expectedWeekday
        } else if (expectedDeliveryItem != null && item.newState == 5) {
            setDeliveredInfo(item)
        }
    }
    
    private fun setDeliveredInfo(item: TrackingItem) {
        showDeliverySection()
        
        // Prefers lastModified; otherwise parses the first status history entry, which is taken as
        // the delivery event.
        val deliveredDate = item.lastModified ?: item.shipment?.statusHistory?.firstOrNull()?.date?.let { historyDateFormat.parse(it) }
        
        val date: String
        val weekday: String
        var time: String
        
        if (deliveredDate != null) {
            date = dateOutFormat.format(deliveredDate)
            weekday = Date().weekday(deliveredDate)
            time = timeOutFormat.format(deliveredDate)
            // For a delivery at 14:05 this gives "um 14:05 Uhr".
            time = "um $time Uhr"
        } else {
            // Placeholder values keep the row laid out when no delivery date can be found.
            date = "--.--"
            weekday = "err"
            time = ""
        }
        
        view.findViewById<TextView>(R.id.shipmentDeliveryDesc).text = view.resources.getString(R.string.tracking_label_delivered)
        view.findViewById<TextView>(R.id.shipmentDeliveryTime).text = time
        view.findViewById<TextView>(R.id.shipmentDeliveryDate).text = date
        view.findViewById<TextView>(R.id.shipmentDeliveryWeekday).text = weekday
    }
    
    private fun setupStateImage(item: TrackingItem) {
        view.findViewById<ImageView>(R.id.shipmentStateIcon).setImageDrawable(ContextCompat.getDrawable(view.context, iconForTrackingState(item.newState)))
    }
    
    private fun iconForTrackingState(state: Int): Int {
        // States 1 to 5 each have their own icon; 0, negative or larger values fall to the unknown
        // icon.
        return when (state) {
            1 -> R.drawable.vector_tracking_state_handover
            2 -> R.drawable.vector_tracking_state_transport
            3 -> R.drawable.vector_tracking_state_distribution
            4 -> R.drawable.vector_tracking_state_delivery
            5 -> R.drawable.vector_tracking_state_done
            else -> R.drawable.vector_tracking_state_unknown
        }
    }
    
    private fun setupBadge(shipment: TrackingItem) {
        view.findViewById<View>(R.id.shipmentBadge).visibility = if (shipment.isUpdated) View.VISIBLE else View.GONE
    }
    
    private fun hideDeliverySection() {
        hide(view.findViewById<TextView>(R.id.shipmentDeliveryWeekday))
        hide(view.findViewById<TextView>(R.id.shipmentDeliveryDate))
        hide(view.findViewById<TextView>(R.id.shipmentDeliveryDesc))
        hide(view.findViewById<TextView>(R.id.shipmentDeliveryTime))
    }
    
    private fun showDeliverySection() {
        show(view.findViewById<TextView>(R.id.shipmentDeliveryWeekday))
        show(view.findViewById<TextView>(R.id.shipmentDeliveryDate))
        show(view.findViewById<TextView>(R.id.shipmentDeliveryDesc))
        show(view.findViewById<TextView>(R.id.shipmentDeliveryTime))
    }

    private fun hidePreferredService() {
        hide(view.findViewById<Button>(R.id.bookBtn))
        hide(view.findViewById<TextView>(R.id.plusTxt))
        hide(view.findViewById<ImageView>(R.id.preferredServiceIcon))
        hide(view.findViewById<TextView>(R.id.preferredServiceLineOne))
        hide(view.findViewById<TextView>(R.id.preferredServiceLineTwo))
    }

    private fun displayBookedService() {
        hide(view.findViewById<Button>(R.id.bookBtn))
        show(view.findViewById<ImageView>(R.id.preferredServiceIcon))
        show(view.findViewById<TextView>(R.id.preferredServiceLineOne))
        show(view.findViewById<TextView>(R.id.preferredServiceLineTwo))

        // Icon and first line come from the booked status; if there is no status they keep what
        // the layout already shows.
        bookingInfo?.status?.let { bookedStatus ->
            view.findViewById<ImageView>(R.id.preferredServiceIcon).setImageResource(bookedStatus.getBookedInfo().icon)
            view.findViewById<TextView>(R.id.preferredServiceLineOne).text = view.resources.getString(R.string.edl_booked_service_type, bookedStatus.getBookedInfo().type)
        }

        show(view.findViewById<TextView>(R.id.plusTxt))
        view.findViewById<TextView>(R.id.plusTxt).setTextColor(ContextCompat.getColor(view.context, R.color.primary))

        // Line two is resolved in order: the details description, then a cached shop name, then a
        // shop loaded by id; with no details, a stored zip triggers a new details request; with
        // neither, the user is offered the button that asks for a postal code.
        val bookingInfo = bookingInfo ?: return
        bookingInfo.details?.let { bookedDetails ->
            view.findViewById<TextView>(R.id.preferredServiceLineTwo).text = bookedDetails.getBookedDescription()
            bookedDetails.bookedShop?.let { shop ->
                view.findViewById<TextView>(R.id.preferredServiceLineTwo).text = shop.name
            } ?: run {
                // With no cached shop the name is fetched and written in later, and only if the
                // row still shows the same shipment.
                bookedDetails.getShopId()?.let { shopId ->
                    loadShop(shopId) { shop ->
                        view.findViewById<TextView>(R.id.preferredServiceLineTwo).text = shop.name
                    }
                }
            } ?: true
        } ?: run {
            bookingInfo.zip?.let { zip ->
                onPostalCodeEntered(zip)
                // Placeholder text until edlDetailCallback stores the details and checkBooking
                // redraws the row.
                view.findViewById<TextView>(R.id.preferredServiceLineTwo).text = "Lade Info ..."
            } ?: run {
                displayBookedServiceButton()
            }
        }
    }

    private fun loadShop(shopId: String, processResult: (shop: ShopsItem) -> Unit) {
        // Captures the tracking id at call time so the result can be dropped if the holder has
        // been rebound meanwhile; "-1" is used when no shipment is bound.
        val tempShipmentId = shipment?.trackingId ?: "-1"
        (activity?.application as? HermesApplication)?.shopsService?.getShopInBackground(null, shopId, object : ResultOrErrorCallback<ShopsItem, RestError<HermesValidationError>> {
            override fun onResult(item: ShopsItem?) {
                item?.let { shop ->
                    bookingInfo?.details?.let { bookedDetails ->
                        if (bookedDetails != null && shipmentIsStillTheSame()) {
                            // Caches the shop in the booking details and stores them, so the next
                            // bind finds bookedShop set and needs no new request.
                            bookedDetails.bookedShop = shop
                            (activity?.application as? HermesApplication)?.trackingItemsStorageService?.storeToBookingInfo(
                                tempShipmentId, bookedDetails
                            )
                            processResult.invoke(shop)
                        }
                    }
                }
            }

            // A failed shop lookup leaves line two as it was.
            override fun onError(error: RestError<HermesValidationError>) {
                // ignored
            }

            private fun shipmentIsStillTheSame(): Boolean {
                return tempShipmentId == shipment?.trackingId
            }
        })
    }

    private fun displayBookedServiceButton() {
        hide(view.findViewById<TextView>(R.id.preferredServiceLineOne))
        hide(view.findViewById<TextView>(R.id.preferredServiceLineTwo))
        show(view.findViewById<Button>(R.id.bookBtn))

        view.findViewById<Button>(R.id.bookBtn).text = "WUNSCHSERVICE ANZEIGEN"
        view.findViewById<Button>(R.id.bookBtn).setTextColor(ContextCompat.getColor(view.context, R.color.primary))
        // Shown when a booking exists but its details are not known; the postal code unlocks them.
        view.findViewById<Button>(R.id.bookBtn).setOnClickListener {
            askForPostalCode()
        }
    }
    
    private fun displayBooking() {
        show(view.findViewById<Button>(R.id.bookBtn))
        view.findViewById<Button>(R.id.bookBtn).text = "ZUSTELLUNG ÄNDERN"
        view.findViewById<Button>(R.id.bookBtn).setTextColor(ContextCompat.getColor(view.context, R.color.secondary))
        // Unlike the booked-service button, this one hands the shipment to the listener instead of
        // asking for a postal code.
        view.findViewById<Button>(R.id.bookBtn).setOnClickListener {
            shipment?.let { shipment -> listener?.onPreferredService(shipment) }
        }

        show(view.findViewById<ImageView>(R.id.preferredServiceIcon))
        view.findViewById<ImageView>(R.id.preferredServiceIcon).setImageResource(R.drawable.vector_preferred_service_secondary)
        show(view.findViewById<TextView>(R.id.plusTxt))
        view.findViewById<TextView>(R.id.plusTxt).setTextColor(ContextCompat.getColor(view.context, R.color.secondary))
    }

    private fun hasBookingState(): Boolean {
        return shipment?.let {
            // Only states below 4 allow a booking, for example 3 gives true and 4 (delivery) gives
            // false; with no bound shipment the result is false.
            it.newState < 4
        } ?: false
    }

    private fun isDelivered(shipment: TrackingItem): Boolean {
        return shipment.newState == 5
    }

    private fun isShippedByUser(shipment: TrackingItem): Boolean {
        return shipment.shipmentDirection == ShipmentDirection.FROM_ME
    }

    private fun askForPostalCode() {
        val alertLayout = LayoutInflater.from(view.context).inflate(R.layout.dialog_shipment_access_prefered_service, view as ViewGroup?, false)

        val postalCodeEditText = alertLayout.findViewById<ClearableEditText>(R.id.edit)
        // Limits input to five characters, the length of a postal code.
        postalCodeEditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
        val alert = AlertDialog.Builder(alertLayout.context)
                .setTitle(R.string.edl_title_postalcode_access)
                .setMessage(R.string.edl_message_postalcode_access)
                .setView(alertLayout)
                .setPositiveButton(R.string.button_ok) { _, _ -> onPostalCodeEntered(postalCodeEditText.text.toString()) }
                .setNegativeButton(R.string.button_cancel, null)

        alert.show()
    }

    private fun onPostalCodeEntered(postalCode: String) {
        shipment?.let { shipment ->
            val service = DI.get(EDLService::class.java)
            // The details callback is keyed to the tracking id at request time, so a response for
            // a shipment the row no longer shows is ignored.
            service.getBookableDetails(activity, shipment.trackingId!!, postalCode, edlDetailCallback(shipment.trackingId!!))
        }
    }

    private fun checkForPreferredService(shipment: TrackingItem) {
        // Resets the area on a recycled row before either path below can fill it.
        hidePreferredService()
        
        if (needToCheckForBooking(shipment)) {
            val service = DI.get(EDLService::class.java)
            service.getBookableStatus(
                    null,
                    shipment.trackingId!!,
                    edlStatusCallback(shipment.trackingId!!)
            )
        }
        // Runs at once with the cached booking info so the row is drawn without waiting; when the
        // status request finishes, edlStatusCallback calls checkBooking again with fresh data.
        checkBooking()
    }

    private fun checkBooking() {
        val bookingInfo = bookingInfo ?: return
        bookingInfo.status?.let { bookedStatus ->
            if (bookedStatus.hasBookables && hasBookingState()) {
                displayBooking()
            } else if (bookedStatus.isBooked()) {
                displayBookedService()
            }
        }
    }

    private fun needToCheckForBooking(shipment: TrackingItem): Boolean {
        // last update less than n minutes ago
        fun ranOutOfMinutes(minutes: Double) : Boolean {
            // Milliseconds since the stored booking info was last updated.
            val diff = Date().time - bookingInfo?.lastUpdate!!.time
            // True while still inside the cooldown: with a 30-minute cooldown, 10 minutes gives
            // 600000 < 1800000, so true and no request; 40 minutes gives false.
            return diff < DateUtil.minutesToMillis(minutes)
        }

        // mine
        if (isShippedByUser(shipment))
            // Shipments the user sends are never checked.
            return false
        // not checked yet
        if (bookingInfo?.status == null) {
            // With no stored status a request is made, even for a delivered shipment.
            return true
        }
        // no booking state
        if (isDelivered(shipment)) {
            return false
        }
        // default
        return !ranOutOfMinutes(DI.get(RemoteConfigService::class.java).remoteConfiguration.edlCooldown)
                && !bookingInfo!!.status!!.isBooked()
    }

    private fun edlStatusCallback(shipmentId: String) = object : ResultOrErrorCallback<BookableStatus, RestError<HermesValidationError>> {
        override fun onResult(status: BookableStatus?) {
            // Stores only if the holder still shows the shipment the request was made for, then
            // redraws the preferred-service area from the stored result.
            shipment?.let {
                if (it.trackingId == shipmentId) {
                    bookingInfo = DI.get(TrackingItemsStorageService::class.java).storeToBookingInfo(
                            shipmentId,
                            status
                    )
                    checkBooking()
                }
            }
        }

        // On failure the row keeps whatever checkBooking drew from cached data.
        override fun onError(error: RestError<HermesValidationError>) { }
    }

    private fun edlDetailCallback(shipmentId: String) = object : ResultOrErrorCallback<BookableDetails, RestError<HermesValidationError>> {
        override fun onResult(details: BookableDetails?) {
            shipment?.let {
                if (it.trackingId == shipmentId) {
                    bookingInfo = DI.get(TrackingItemsStorageService::class.java).storeToBookingInfo(
                            shipmentId,
                            details
                    )
                    checkBooking()
                }
            }
        }

        override fun onError(error: RestError<HermesValidationError>) {
            // With an Activity the shared API error handling is used; without one, a plain alert
            // shows the first API error message.
            activity?.let {
                InfoDialog.handleApiError(activity, error)
            } ?: run {
                InfoDialog.showAlertDialog(view.context, view.resources.getString(R.string.title_error), error.apiErrors?.get(0)?.message)
            }
        }
    }
    
    fun bind(shipment: TrackingItem, position: Int, listener: OnShipmentClickListener) {
        this.shipment = shipment
        this.listener = listener
        // Must come before the setup calls below, since needToCheckForBooking and checkBooking
        // read this field.
        bookingInfo = DI.get(TrackingItemsStorageService::class.java).getBookingInfoOfShipment(shipment.trackingId!!)
        
        // The listener gets the position that was passed to bind.
        view.setOnClickListener { listener.onClick(position, shipment) }
        view.setOnLongClickListener { listener.onLongPress(position, shipment) }
        
        view.findViewById<TextView>(R.id.shipmentName).text = shipment.name
        view.findViewById<TextView>(R.id.shipmentId).text = shipment.trackingId
        
        setupExpectedDeliveryInfo(shipment)
        setupStateImage(shipment)
        setupBadge(shipment)
        setupDeliveryStamp(shipment)
        // Runs last and may start a network request; its result comes back through
        // edlStatusCallback.
        checkForPreferredService(shipment)
    }
}
