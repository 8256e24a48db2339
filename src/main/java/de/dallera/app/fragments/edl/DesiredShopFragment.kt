/*
 * Lets the user pick a parcel shop for a delivery and books it through the EDL service. On its
 * first activity creation it opens the shop finder, which reports the chosen shop back through
 * onShopSelectedToBook. A later creation, after returning, pops this fragment instead. A booking
 * needs a shop id plus the tracking item and details read from the arguments. On success it
 * refreshes the stored tracking item and shows a result dialog.
 */
package de.dallera.app.fragments.edl

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.dallera.app.R
import de.dallera.app.adapters.edl.DesiredShopListRecycler
import de.dallera.app.adapters.edl.interfaces.OnShopBookListener
import de.dallera.app.adapters.edl.interfaces.OnShopSearchClickListener
import de.dallera.app.models.DesiredShop
import de.dallera.app.models.ShopsItem
import de.dallera.app.models.TrackingItem
import de.dallera.app.models.Utils
import de.dallera.app.util.nonNull
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.edl.BookableDetails
import de.dallera.app.models.gson.edl.BookableServiceFactory
import de.dallera.app.models.gson.edl.BookableShop
import de.dallera.app.services.DI
import de.dallera.app.services.EDLService
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog

class DesiredShopFragment : EDLFragment(), DesiredShopFinderFragment.ShopCallback, OnShopBookListener, OnShopSearchClickListener {

    companion object {
        /**
         * Marks a missing parcel shop id; bookEDLShopService skips the booking entirely for this
         * value and shows no message.
         */
        private const val DEFAULT_ID = -1
    }

    private var loadTask: Task? = null
    private var bookTask: Task? = null
    private var adapter: DesiredShopListRecycler? = null

    private var recyclerView: RecyclerView? = null
    private var favoriteShops: ArrayList<DesiredShop>? = null
    private var nearbyShops: ArrayList<DesiredShop>? = null
    /**
     * Set on the first onActivityCreated, so a second call, when the back stack returns here from
     * the finder, leaves this screen instead of reopening the finder. It is a plain field and is
     * not written to the saved state.
     */
    private var returningFromMap = false

    private fun bookEDLShopService(id: Int) {
        application.nonNull()
        if (id != DEFAULT_ID) {
            val serviceFactory = BookableServiceFactory()
            serviceFactory.createShopService(id.toString())
            trackClick(getString(R.string.caldalin_click_edl_shop_fragment_book))
            // edlDetails must already be set by onActivityCreated, or the !! throws. The returned
            // task is kept so onDetach can cancel it.
            bookTask = DI.get(EDLService::class.java).bookService(activity,serviceFactory,edlDetails!!,object : ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {
                        override fun onError(e: RestError<HermesValidationError>) {
                            // A missing network goes to the shared API error handler; every other
                            // error shows the failure dialog for the shop service.
                            if (e.isNoNetworkError) {
                                InfoDialog.handleApiError(activity, e)
                            } else {
                                showBookingResultDialogAndDismiss(false, getString(R.string.edl_shop_service_text))
                            }
                        }

                        override fun onResult(result: Boolean?) {
                                // The Boolean result is not checked, so any result counts as
                                // success. The tracking item is refetched in the background while
                                // the dialog shows.
                                updateBookedTrackingItem(trackingItem!!.trackingId!!)
                                showBookingResultDialogAndDismiss(true, getString(R.string.edl_shop_service_text))
                        }

                    })

        }
    }

    private fun bookEDLShopService(desiredShop: DesiredShop) {
        // A shop without a parcelShopId maps to DEFAULT_ID, so nothing is booked.
        bookEDLShopService(desiredShop.shop?.parcelShopId ?: DEFAULT_ID)
    }

    private fun initShopListContent(shopList: List<BookableShop>?) {
        val responseList = shopList ?: ArrayList()
        val shopItems = ArrayList<DesiredShop>()
        var isFavoriteAdded = false

        // Favourites go to the front, the other shops keep their order
        for (shop in responseList) {
            if (shop.isFavourite) {
                // Inserting each favourite at index 0 reverses their order: favourites A then B
                // end up as B, A.
                shopItems.add(0, DesiredShop(shop))
                isFavoriteAdded = true
            } else {
                shopItems.add(DesiredShop(shop))
            }
        }

        // Section headers
        if (isFavoriteAdded) {
            shopItems.add(0, DesiredShop(getString(R.string.edl_shop_favorite)))
            // This index falls after the favourite header and all favourites. With 2 favourites,
            // the header is at 0 and the favourites at 1 and 2, so the nearby header goes at 3.
            shopItems.add(responseList.count { it.isFavourite } + 1, DesiredShop(getString(R.string.edl_shop_nearby)))
        } else {
            shopItems.add(0, DesiredShop(getString(R.string.edl_shop_nearby)))
        }
    }

    private fun onOpenShopFinder() {
        val fragment = DesiredShopFinderFragment()
        // The finder gets the same arguments, so it sees the same trackingItem and edlDetails.
        fragment.arguments = arguments
        // The finder's shop choice then arrives in onShopSelectedToBook.
        fragment.setShopCallback(this@DesiredShopFragment)

        pushFragment(fragment)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        application.nonNull()

        // Both arguments must be present; a missing one throws here.
        trackingItem = arguments.nonNull().getSerializable("trackingItem") as TrackingItem
        edlDetails = arguments!!.getSerializable("edlDetails").nonNull() as BookableDetails

        if (!returningFromMap) {
            returningFromMap = true
            onOpenShopFinder()
        } else {
            popFragment()
        }

        adapter = DesiredShopListRecycler(favoriteShops, nearbyShops, this, this)
        // recyclerView was set in onViewCreated, which the fragment lifecycle runs before this
        // method.
        recyclerView!!.adapter = adapter
    }

    override fun onBook(item: DesiredShop?) {

        if (item != null) {
            bookEDLShopService(item)
        } else {
            // With no item, a toast asks the user to select a shop, and nothing is booked.
            Toast.makeText(context, "Ein Shop muss ausgew\u00e4hlt sein", Toast.LENGTH_LONG).show()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edl_desired_shop, container, false)
    }

    override fun onDetach() {
        super.onDetach()

        if (bookTask != null) {
            bookTask!!.cancel()
        }

        if (loadTask != null) {
            loadTask!!.cancel()
        }
    }

    override fun onSearchClick() {
        onOpenShopFinder()
    }

    override fun onShopSelectedToBook(shop: ShopsItem) {
        bookEDLShopService(shop.shopId)
    }

    override fun onStart() {
        super.onStart()
        trackPage(getString(R.string.caldalin_event_edl_shop_fragment_start))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(getString(R.string.edl_desired_delivery_title))

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView!!.layoutManager = LinearLayoutManager(application)
        recyclerView!!.itemAnimator = DefaultItemAnimator()
    }

}
