/*
 * Specializes the shop-finder map for picking a parcel shop in the parcel-label flow. It redraws
 * the markers with one pin per shop state. It enables the book button only for a selected shop
 * that is not on holiday and whose street does not contain the text "null". Show, select and
 * filter actions go out through a registered OnShopToShopCallback, so setShopCallback has to run
 * before the buttons are tapped or taps do nothing. The center, reference and zoom held by
 * shopsService are saved in onStart and written back in onStop, so moving the map here does not
 * change what the parent finder left there.
 */
package de.dallera.app.fragments.parcellabel.steps.substeps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import de.dallera.app.R
import de.dallera.app.fragments.shop.ShopsFragment
import de.dallera.app.models.ShopsItem

class Shop2ShopFragment : ShopsFragment() {

    /**
     * The book button, the filter button and showShopItem report through these three calls, and
     * the host decides which screen to show.
     */
    interface OnShopToShopCallback {
        fun onShowShop(shopItem: ShopsItem)

        fun onShopSelected(shopsItem: ShopsItem)

        fun onShowFilter()
    }

    private var bookBtn: Button? = null
    private var shopCallback: OnShopToShopCallback? = null
    /**
     * Map state captured in onStart and put back in onStop; oldMapZoom stays 0 until onStart has
     * run.
     */
    private var oldMapCenter: LatLng? = null
    private var oldMapReference: LatLng? = null
    private var oldMapZoom = 0f

    override fun addShopMarkers(shopsItems: List<ShopsItem>) {
        if (map == null) {
            return
        }

        // The markers are drawn anew, as in ShopsFragment, so earlier ones do not pile up.
        map!!.clear()
        markerList.clear()
        for (i in 0 until shopsItems.size) {
            val shopItem = shopsItems[i]

            // A shop counts as unavailable when it is on holiday or its street contains the text
            // "null"; both cases get the holiday pin, matching the rule setSelectedShop uses to
            // disable booking.
            var holiday = shopItem.isOnHoliday

            val street = shopItem.street
            if (street != null && street.contains("null")) {
                holiday = true
            }

            val markerOpts = MarkerOptions()
            markerOpts.position(shopItem.geoPoint)
            markerOpts.title(shopItem.name)
            // The snippet carries the list index as text, so the third shop gets "2".
            markerOpts.snippet(i.toString())
            // An anchor of (1, 1) puts the icon's bottom-right corner on the shop's coordinates.
            markerOpts.anchor(1.0f, 1.0f)
            // Holiday takes precedence over parcel lock, so a parcel-lock shop on holiday still
            // shows the holiday pin.
            markerOpts.icon(if (holiday) holidayPin else if (shopItem.isParcelLock) parcelLockPin else shopsPin)
            markerOpts.visible(true)

            // Markers are keyed by shopId, so each shop maps to its marker.
            markerList.append(
                shopItem.shopId,
                map?.addMarker(markerOpts)
            )
        }
    }

    override fun getSelectedShop(): ShopsItem? {
        return super.getSelectedShop()
    }

    override fun notifyDrawerState(isOpen: Boolean) {
        super.notifyDrawerState(isOpen)
        // When the drawer opens, the button fades out and slides left by its own width; when it
        // closes, it fades in and returns to 0. For a button 200 px wide that is translationX -200
        // versus 0.
        var translation = 0f
        val anim = if (!isOpen) {
            bookBtn!!.animate().alpha(1.0f)
        } else {
            val fadeOut = bookBtn!!.animate().alpha(0f)
            translation = -bookBtn!!.width.toFloat()
            fadeOut
        }
        anim.translationX(translation)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Re-applying the selection kept by the base class sets the book button's enabled state
        // now that bookBtn exists.
        if (getSelectedShop() != null) {
            setSelectedShop(getSelectedShop())
        }
        showTitleView(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The base view is discarded; this layout must contain btnBookService and btnFilter, which
        // onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_shop_to_shop_finder, container, false)
    }

    override fun onStart() {
        super.onStart()
        val screenName = getString(R.string.shop_to_shop_shopfinder_fragment_start)
        trackPage(screenName)
        storeOldMapCoordinates()
    }

    override fun onStop() {
        // Runs before super.onStop so the saved center, reference and zoom are back in
        // shopsService while this fragment is still started.
        restoreOldMapCoordinates()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(getString(R.string.fragment_title_parcel_labels))

        bookBtn = view.findViewById<Button>(R.id.btnBookService)
        bookBtn!!.setOnClickListener {
            if (shopCallback != null) {
                // Hands the currently selected shop to the host.
                shopCallback!!.onShopSelected(getSelectedShop()!!)
            }
        }
        val filterBtn = view.findViewById<Button>(R.id.btnFilter)
        filterBtn.setOnClickListener {
            if (shopCallback != null) {
                shopCallback!!.onShowFilter()
            }
        }
    }

    override fun setInitialCameraPosition() {
        val initialAddress = initialAddress
        // With an address, zoom 15 is set on the service before the base class places the camera;
        // without one, the camera jumps to a fixed overview at zoom 6 and preventNextShopUpdate is
        // set.
        if (initialAddress != null && initialAddress.isNotEmpty()) {
            shopsService?.mapZoom = 15.0f
            super.setInitialCameraPosition()
        } else {
            // Default overview of Germany
            val coord = LatLng(51.15, 10.307)
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(coord, 6.0f))
            preventNextShopUpdate = true
        }
    }

    override fun setSelectedShop(selectedShop: ShopsItem?) {
        // The selection is kept by ShopsFragment, as in DesiredShopFinderFragment.
        super.setSelectedShop(selectedShop)

        //default its false, cause on holiday or no street should not be selected
        var isItemReadyToBook = false

        // For example, a selected shop with isOnHoliday false and street "Main St 1" enables
        // booking, while the same shop with street "null 1" or isOnHoliday true disables it, as
        // does having no selection.
        if (getSelectedShop() != null) {
            if (!getSelectedShop()?.isOnHoliday!!) {
                isItemReadyToBook = true
            }
            if (getSelectedShop()?.street != null
                && getSelectedShop()?.street!!.contains("null")
            ) {
                isItemReadyToBook = false
            }
        } else {
            isItemReadyToBook = false
        }

        bookBtn!!.isEnabled = isItemReadyToBook
    }

    fun setShopCallback(shopCallback: OnShopToShopCallback) {
        this.shopCallback = shopCallback
    }

    override fun showShopItem(shopItem: ShopsItem?) {
        if (shopCallback != null) {
            // The current selection is passed on, not the shopItem argument.
            shopCallback!!.onShowShop(getSelectedShop()!!)
        }
    }

    private fun restoreOldMapCoordinates() {
        if (shopsService != null) {
            shopsService!!.mapCenter = oldMapCenter!!
        }
        if (shopsService != null) {
            shopsService!!.mapReference = oldMapReference!!
        }
        if (shopsService != null) {
            shopsService!!.mapZoom = oldMapZoom
        }
    }

    /**
     * Reads center, reference and zoom from shopsService so restoreOldMapCoordinates can write
     * them back.
     */
    private fun storeOldMapCoordinates() {
        oldMapCenter = shopsService?.mapCenter
        oldMapReference = shopsService?.mapReference
        oldMapZoom = shopsService?.mapZoom!!
    }
}
