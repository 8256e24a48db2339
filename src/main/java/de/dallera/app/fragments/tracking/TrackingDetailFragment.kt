/*
 * Shows the details of one tracked shipment in a RecyclerView, refreshes that shipment in the
 * background while the fragment is resumed, and saves it back to local storage marked as read. The
 * shipment arrives as the "trackingItem" argument set by instance(). onActivityCreated builds the
 * adapter, and onResume starts the fetch and binds the adapter. onServiceUpdate passes newer
 * stored copies to the adapter, and onPause cancels the fetch and saves the item unless the
 * fragment was closed by force or the shipment was deleted. Adapter callbacks handle renaming,
 * mail sharing, deletion, shop lookup and the desired-delivery flow, which goes from postal code
 * to bookable details to DesiredDeliveryFragment.
 */
package de.dallera.app.fragments.tracking

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import de.dallera.app.R
import de.dallera.app.adapters.tracking.ShipmentDetailRecycler
import de.dallera.app.adapters.tracking.interfaces.OnShipmentDetailActionListener
import de.dallera.app.fragments.WebViewFragment
import de.dallera.app.fragments.edl.DesiredDeliveryFragment
import de.dallera.app.fragments.shop.ShopsDetailFragment
import de.dallera.app.models.ExpectedDeliveryItem
import de.dallera.app.models.ShopsItem
import de.dallera.app.models.TrackingItem
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.edl.BookableDetails
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.services.TrackingItemsStorageService
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog

/**
 * Acts as the adapter's action listener, so onActivityCreated passes this fragment to the
 * ShipmentDetailRecycler constructor.
 */
class TrackingDetailFragment : TrackingBaseFragment(), OnShipmentDetailActionListener {

    /**
     * Starts as a bare Task so onPause always has something to cancel; each onResume replaces it
     * with the running fetch.
     */
    private var updateTask = Task()
    /**
     * Replaced by the fetched copy in onResume's callback and by the stored copy in
     * onServiceUpdate, so it can change while the fragment is shown.
     */
    private var trackingItem: TrackingItem? = null
    /**
     * Only assigned in onResume, so trackingId!! in rename, postal code and mail code depends on
     * onResume having run with an item.
     */
    private var trackingId: String? = null

    /**
     * Set by onDeleteShipment so that onPause does not save a shipment that is being removed.
     */
    private var removedFromList = false
    /**
     * Set by onLogout and onDelete; like removedFromList, it stops onPause from saving the item.
     */
    private var closedByForce = false

    private var detailAdapter: ShipmentDetailRecycler? = null

    /**
     * Null when the item, its shipment or the receiver is missing; otherwise the receiver's
     * destination, which onSend puts into the mail text.
     */
    private val receiver: String?
        get() = if (trackingItem != null && trackingItem!!.shipment != null && trackingItem!!.shipment?.receiver != null)
            trackingItem!!.shipment?.receiver?.destination
        else
            null

    /**
     * trackingId is null until onResume, so before then only an item whose own id is null matches.
     */
    fun displaysItem(trackingItem: TrackingItem): Boolean {
        return trackingItem.trackingId == trackingId
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Reads the item stored under the same key by instance(); the cast is to a non-null type.
        trackingItem = Utils.nonNull<Bundle>(arguments).getSerializable("trackingItem") as TrackingItem

        // initialize the adapter only if tracking item has been set
        if (trackingItem != null) {
            // The adapter keeps this fragment as its listener and the activity it gets here.
            detailAdapter = ShipmentDetailRecycler(trackingItem!!, this, activity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_tracking_details, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menuShareItem -> {
                onShare()
                true
            }
            R.id.menuRenameItem -> {
                trackClick("tracking_detail/rename")
                // The menu path passes the whole item, while onRenameShipment passes only the id.
                showRenameDialog(trackingItem!!)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tracking_detail, container, false)
    }

    override fun onRenameShipment() {
        trackClick("tracking_detail/rename")
        showRenameDialog(trackingId!!)
    }

    override fun onPause() {
        super.onPause()

        // Cancelled first so the background fetch cannot replace trackingItem after the local copy
        // has been saved.
        updateTask.cancel()
        if (!closedByForce && !removedFromList) {
            // Marks the current copy read and writes it to storage, so leaving the screen clears
            // its unread update.
            val localItem = trackingItem!!

            localItem.markUpdateAsRead()

            trackingItemsStorageService.addOrUpdateTrackingItems(listOf(localItem))
        }
    }

    override fun onResume() {
        super.onResume()

        // On a non-empty result the first item replaces trackingItem and is marked read and
        // stored; it is not passed to the adapter here. On error or an empty or null result,
        // expectedDeliveryItem is reset with false.
        updateTask = trackingService.getTrackingItemsInBackground(activity, trackingItem!!.trackingId!!, object : ResultOrErrorCallback<List<TrackingItem>, RestError<HermesValidationError>> {
            override fun onError(error: RestError<HermesValidationError>) {
                this@TrackingDetailFragment.trackingItem!!.expectedDeliveryItem = ExpectedDeliveryItem(false)
            }

            override fun onResult(items: List<TrackingItem>?) {
                if (items != null && items.isNotEmpty()) {
                    this@TrackingDetailFragment.trackingItem = items[0]

                    val fetchedItem = this@TrackingDetailFragment.trackingItem
                    fetchedItem!!.markUpdateAsRead()

                    trackingItemsStorageService.addOrUpdateTrackingItems(listOf(fetchedItem))
                } else {
                    this@TrackingDetailFragment.trackingItem!!.expectedDeliveryItem = ExpectedDeliveryItem(false)
                }
            }
        })

        // This runs right after the fetch starts, on the item held at that moment, not on the
        // fetched one.
        val item = trackingItem

        if (item != null) {
            item.markUpdateAsRead()
            // trackingId is taken here, so later lookups and mail text use the id of the item
            // shown at resume time.
            trackingId = item.trackingId
            trackingItemsStorageService.addOrUpdateTrackingItems(listOf(item))

            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
            // The adapter is attached on every resume; onViewCreated has already set the layout
            // manager and animator.
            recyclerView.adapter = detailAdapter
        }
    }

    override fun onServiceUpdate(service: TrackingItemsStorageService) {
        // Looks the item up by trackingId; nothing changes unless both the view and a stored item
        // are found.
        val item = service!!.findTrackingItemById(trackingId!!)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)

        if (recyclerView != null && item != null) {
            trackingItem = item
            detailAdapter!!.updateShipment(item)
        }
    }

    override fun onStart() {
        super.onStart()

        trackPage("tracking/details")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tablet mode gets an empty title.
        val title = if (isTabletMode) "" else getString(R.string.fragment_title_tracking_details)
        setTitle(title)

        (requireView().findViewById<View>(R.id.recyclerView) as RecyclerView).layoutManager = LinearLayoutManager(application!!)
        (requireView().findViewById<View>(R.id.recyclerView) as RecyclerView).itemAnimator = DefaultItemAnimator()
    }

    /**
     * Asks the EDL service for bookable details of this shipment at the given postal code; API
     * errors go to InfoDialog.
     */
    override fun onPostalCodeEntered(shipment: TrackingItem, zip: String) {
        if (application != null) {
            val edlService = application!!.edlService
            edlService.getBookableDetails(activity, trackingId!!, zip, object : ResultOrErrorCallback<BookableDetails, RestError<HermesValidationError>> {
                override fun onError(error: RestError<HermesValidationError>) {
                    InfoDialog.handleApiError(activity, error)
                }

                override fun onResult(bookableDetails: BookableDetails?) {
                    if (bookableDetails != null) {
                        // The entered zip is written onto the details so the next fragment
                        // receives it together with them.
                        bookableDetails.postalCode = zip
                        openEDLFragment(bookableDetails)
                    }
                }
            })
        }
    }

    override fun onPreferredService() {
        // Starts the desired-delivery flow by showing the postal code dialog for the current item.
        showPostalCodeDialog(trackingItem!!)
    }

    override fun onPreferredFaq() {
        val title = getString(R.string.edl_desired_delivery_title)
        val url = getString(R.string.url_edl_faq_term)
        // Shows the FAQ page in a WebViewFragment dialog.
        showDialog(WebViewFragment.instance(title, url))
    }

    override fun onShare() {
        onSend()
    }

    override fun onDeleteShipment() {
        // Set before the request so that onPause, which can run while the request is in flight,
        // skips saving the removed item.
        removedFromList = true
        trackingService.removeTrackingItems(activity, listOf(trackingItem!!), object : ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {
            override fun onError(error: RestError<HermesValidationError>) {
                // The fragment is popped on error as well as on success, so the user always leaves
                // the detail screen.
                popFragment()
            }

            override fun onResult(bool: Boolean?) {
                popFragment()
            }
        })
    }

    override fun openShopOnMap(shopId: String?) {
        // A null shop id or missing application does nothing; a successful result opens
        // ShopsDetailFragment as a dialog.
        if (shopId != null && application != null) {
            val shopsService = application!!.shopsService
            shopsService.getShopInBackground(activity, shopId, object : ResultOrErrorCallback<ShopsItem, RestError<HermesValidationError>> {
                override fun onError(error: RestError<HermesValidationError>) {
                    InfoDialog.handleApiError(activity, error)
                }

                override fun onResult(shopsItem: ShopsItem?) {
                    // Assumes a non-null shop on success.
                    showDialog(ShopsDetailFragment.instance(shopsItem!!))
                }
            })
        }
    }

    fun onLogout() {
        // Sets closedByForce so the next onPause skips saving the item.
        closedByForce = true
    }

    fun onDelete() {
        closedByForce = true
    }

    /**
     * Builds a plain mail with id, receiver, latest status and tracking link, and only does so
     * while the fragment has a view.
     */
    private fun onSend() {
        // check if view is available
        if (view != null) {
            val receiver = receiver
            // With destination "Hamburg" this yields "in Richtung „Hamburg“ "; with no receiver a
            // single space keeps the sentence joined.
            val receiverMsg = if (receiver == null) " " else "in Richtung „$receiver“ "

            // do not know status date and message by default
            var statusDate = "kein Sendungsstatus"
            // This default pair is kept when the shipment has no status history or the history is
            // empty.
            var statusMessage: String? = "vorhanden"

            // get status date and message, if available
            if (trackingItem!!.shipment != null && trackingItem!!.shipment?.statusHistory != null) {
                val shipmentStatuses = trackingItem!!.shipment?.statusHistory ?: mutableListOf()

                if (shipmentStatuses.isNotEmpty()) {
                    // The first history entry is taken as the latest status.
                    val latestStatus = shipmentStatuses[0]
                    statusDate = latestStatus.formattedDate()
                    statusMessage = latestStatus.message
                }
            }

            val intent = Intent(Intent.ACTION_SEND)
            // The "message/rfc822" type limits the chooser to apps that handle mail.
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_SUBJECT, "Status deiner Paketfix Sendung, ID: ${trackingId!!}")
            intent.putExtra(
                Intent.EXTRA_TEXT,
                "Hallo ,\n" +
                        "\n" +
                        "die Paketfix Sendung mit der Sendungs-ID: $trackingId\n" +
                        receiverMsg + "hat derzeit den folgenden Status:\n" +
                        "\n" +
                        statusDate + "\n" +
                        statusMessage + "\n" +
                        "\n" +
                        "Die Sendungsdetails findest du hier:\n" +
                        "https://tracking.parcelo.example/?TrackID=" + trackingId + "\n" +
                        "\n" +
                        "Viele Grüße\n" +
                        "\n" +
                        "\n" +
                        "----------------------------------------------------------------------------------\n" +
                        "Möchtet du diese Sendung selbst weiterverfolgen?\n" +
                        "Nutze am besten die Sendungsverfolgung in der Paketfix App.\n" +
                        "\n" +
                        "Jetzt herunterladen für dein\n" +
                        "Android-Gerät: https://play.google.com/store/apps/details?id=YOUR_PACKAGE_NAME&referrer=utm_source%3DApp%26utm_campaign%3DAppEmpfSdgDetailsMail\n" +
                        "iPhone/iPad: https://itunes.apple.com/app/apple-store/idYOUR_APP_ID?pt=YOUR_PROVIDER_TOKEN&ct=AppEmpfSdgMailDetailsMail&mt=8"
            )

            // Without a matching app, the exception is reported to Crashlytics and a toast is
            // shown instead of crashing.
            try {
                startActivity(Intent.createChooser(intent, "Sende E-Mail..."))
            } catch (ex: ActivityNotFoundException) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                Toast.makeText(activity, "Kein E-Mail-Programm gefunden", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun openEDLFragment(bookableDetails: BookableDetails) {
        val bundle = Bundle()
        // Passes the current item and the bookable details under the keys "trackingItem" and
        // "edlDetails".
        bundle.putSerializable("trackingItem", trackingItem)
        bundle.putSerializable("edlDetails", bookableDetails)
        val fragment = DesiredDeliveryFragment()
        fragment.arguments = bundle
        pushFragment(fragment)
    }

    companion object {
        /**
         * Stores the item under "trackingItem", the key onActivityCreated reads back.
         */
        fun instance(item: TrackingItem): TrackingDetailFragment {
            val bundle = Bundle()
            bundle.putSerializable("trackingItem", item)
            val fragment = TrackingDetailFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
