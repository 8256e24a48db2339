/*
 * Lists the delivery days offered in a booking's details and books the one the user picks.
 * onViewCreated prepares the RecyclerView, then onActivityCreated reads the tracking item and
 * booking details from the arguments and fills the list, one row per offered date, with its text
 * from print. A tap comes back through onBook, which maps the row text back to its Date and sends
 * it as a day service through EDLService. The booking Task is cancelled when the fragment
 * detaches.
 */
package de.dallera.app.fragments.edl

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.dallera.app.R
import de.dallera.app.adapters.edl.EDLDayListRecycler
import de.dallera.app.adapters.edl.interfaces.OnBookClickListener
import de.dallera.app.models.DesiredDay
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
import de.dallera.app.util.format

import java.util.Calendar
import java.util.Date

class DesiredDayFragment : EDLFragment(), OnBookClickListener {
    private var recyclerView: RecyclerView? = null
    /**
     * Held so onDetach can cancel a booking still in progress.
     */
    private var bookTask: Task? = null
    private var adapter: EDLDayListRecycler? = null


    override fun onActivityCreated(savedState: Bundle?) {
        super.onActivityCreated(savedState)

        Utils.nonNull(application)

        // A missing argument fails here at the non-null cast, before the list is built.
        trackingItem = Utils.nonNull<Bundle>(arguments).getSerializable("trackingItem") as TrackingItem
        edlDetails = Utils.nonNull<Any>(arguments!!.getSerializable("edlDetails")) as BookableDetails

        // Runs after onViewCreated, so recyclerView is already set when the adapter is attached.
        initDayListContent()
    }

    /**
     * A null item, meaning no row is selected, only shows a hint. If two offered dates print the
     * same text, the first of them is booked.
     */
    override fun onBook(item: DesiredDay?) {
        when (item) {
            null -> InfoDialog.showAlertDialog(context, "Kein Tag ausgewählt", "Wähle einen Tag von der Liste aus, um die Zustellung zu ändern.")
            // The row shows print(date); the server is sent the same day as it wrote it, yyyy-MM-dd.
            else -> bookEDLDayService(edlDetails!!.deliveryDates().firstOrNull { print(it) == item.date }?.format("yyyy-MM-dd"))

        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, b: Bundle?): View {
        return inflater.inflate(R.layout.fragment_edl_desired_day, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        bookTask?.cancel()
    }

    override fun onStart() {
        super.onStart()
        trackPage(getString(R.string.caldalin_event_edl_day_fragment_start))
    }

    override fun onViewCreated(view: View, savedState: Bundle?) {
        super.onViewCreated(view, savedState)

        setTitle(getString(R.string.edl_desired_delivery_title))

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        this.recyclerView = recyclerView
        // Uses the application as the context for a vertical list.
        val layoutManager = LinearLayoutManager(application)
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
    }


    /**
     * Does nothing without an application or a date. The date is null when the chosen row matches
     * none of the offered dates.
     */
    private fun bookEDLDayService(date: String?) {
        if (application == null) return
        if (date != null) {
            // The factory gets the day as yyyy-MM-dd and is passed whole to bookService together
            // with the booking details.
            val factory = BookableServiceFactory()
            factory.createDayService(date)

            trackClick(getString(R.string.caldalin_click_edl_day_fragment_book))

            bookTask = DI.get(EDLService::class.java)
                    .bookService(activity, factory, edlDetails!!, object : ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {
                override fun onResult(result: Boolean?) {
                    // On success the tracking item is marked as booked before the success dialog
                    // is shown.
                    updateBookedTrackingItem(trackingItem!!.trackingId!!)
                    showBookingResultDialogAndDismiss(true, getString(R.string.edl_day_service_text))
                }

                override fun onError(result: RestError<HermesValidationError>) {
                    // Every error except a missing network gets the booking failure dialog; only
                    // the no-network case goes to the generic API error handler.
                    if (!result.isNoNetworkError) {
                        showBookingResultDialogAndDismiss(false, getString(R.string.edl_day_service_text))
                    } else {
                        InfoDialog.handleApiError(activity, result)
                    }
                }
            })
        }
    }

    private fun initDayListContent() {
        val content = ArrayList<DesiredDay>()

        // Rows keep the order of deliveryDates(), and a null date gives a row whose text is null.
        for (date in edlDetails!!.deliveryDates()) {
            content.add(DesiredDay(print(date)))
        }

        adapter = EDLDayListRecycler(content, this)
        recyclerView!!.adapter = adapter
    }

    private fun print(date: Date?): String? {
        if (date != null) {
            // Calendar.getInstance uses the device's default time zone, so the weekday and day
            // shown follow that zone.
            val calendar = Calendar.getInstance()
            calendar.time = date

            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so names_of_days is
            // read from index 0 and needs seven names starting with Sunday.
            var dayOfWeek = resources.getStringArray(R.array.names_of_days)[calendar.get(Calendar.DAY_OF_WEEK) - 1]
            var dayOfMonth = (calendar.get(Calendar.DAY_OF_MONTH)).toString()
            var month = (calendar.get(Calendar.MONTH) + 1).toString()
            val year = (calendar.get(Calendar.YEAR)).toString()

            // Pads to two digits: day 5 becomes "05", and Calendar.MONTH 2, which is March,
            // becomes "03" after the +1, giving "weekday, 05.03.year".
            if (dayOfMonth.length == 1) dayOfMonth = "0$dayOfMonth"
            if (month.length == 1) month = "0$month"

            return "$dayOfWeek, $dayOfMonth.$month.$year"
        }
        return null
    }
}
