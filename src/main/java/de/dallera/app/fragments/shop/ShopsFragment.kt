/*
 * Shows shops on a map and in a sortable side list, loading them from ShopsService around the
 * camera target and offering address search and a jump to the device location. The map is fetched
 * asynchronously on every resume and initializeMap then wires the camera, marker, info-window and
 * location listeners. Camera changes drive loadShopsAround, whose result goes through
 * addShopsToMap, which keeps a bounded marker list in State, and addShopsToList, which feeds the
 * ShopListAdapter. Three flags steer the next camera change: resetShopsOnNextUpdate forces a
 * clearing reload, preventNextShopUpdate skips one load, and scrollToMyLocation waits for the
 * first location fix. State survives recreation through onSaveInstanceState, and ShopsService
 * keeps the zoom, center and reference position.
 */
package de.dallera.app.fragments.shop

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import de.dallera.app.R
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.models.AddressItem
import de.dallera.app.models.ShopsItem
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.services.DI
import de.dallera.app.services.PermissionService
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.services.ShopsService
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog
import de.dallera.app.widgets.ClearableEditText
import de.dallera.app.widgets.CustomDrawerLayout

import java.io.Serializable
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.Locale

/**
 * Open so that subclasses can change the initial camera, marker drawing, the detail screen and the
 * reaction to selection and drawer state; it also receives filter changes from
 * ShopsFilterFragment.
 */
open class ShopsFragment : TitleFragment(), ShopsFilterFragment.Callback {

    protected var map: GoogleMap? = null
    private var mapFragment: SupportMapFragment? = null
    private var shopListView: ListView? = null
    private var shopListAdapter: ShopListAdapter? = null
    protected var shopsService: ShopsService? = null
    /**
     * Handle of the running shop load; loadShopsAround cancels it before starting the next one and
     * onDetach cancels it.
     */
    private var task = Task()
    private var searchTask = Task()
    /** saved state of the loaded shops and the sort order */
    private var state: State? = null
    /**
     * When set, the next camera change reloads shops with clearing and rezooming whatever the
     * distance moved, and then drops the flag.
     */
    @Volatile private var resetShopsOnNextUpdate = false
    private var shopsDrawer: DrawerLayout? = null
    private var isShopDrawerOpen: Boolean = false
    private val distanceComparator = DistanceComparator
    private val aToZComparator = AToZComparator

    /** address that is searched for once the map is ready */
    protected var initialAddress: String? = null

    /** prevent the immediate execution of the next update for shops */
    @Volatile protected var preventNextShopUpdate: Boolean = false

    /**
     * This holds the target of the last camera change that loaded shops.
     */
    private var lastCameraLocation: LatLng? = null
    /**
     * Read each time a load result arrives, so a change only takes effect with the next load.
     */
    var hideParcelLocks: Boolean = false

    // pins
    protected var holidayPin: BitmapDescriptor? = null
    protected var shopsPin: BitmapDescriptor? = null
    protected var selectedPin: BitmapDescriptor? = null
    private var selectedShop: ShopsItem? = null

    /** Subclasses override these to react to the selection (e.g. enable their book button). */
    protected open fun getSelectedShop(): ShopsItem? = selectedShop

    /**
     * Only stores the shop; callers update marker icons themselves through resetSelectedMarkerIcon
     * and setIcon.
     */
    protected open fun setSelectedShop(selectedShop: ShopsItem?) {
        this.selectedShop = selectedShop
    }
    protected var parcelLockPin: BitmapDescriptor? = null
    protected var selectedParcelLockPin: BitmapDescriptor? = null
    /**
     * Maps shopId to the marker drawn for that shop, rebuilt by every addShopMarkers call; the
     * list click and the icon reset look markers up here.
     */
    protected var markerList: SparseArray<Marker> = SparseArray()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shops, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(getString(R.string.menu_title_shops))

        // find drawer layout for shops drawers
        val mCustomDrawerLayout = super.getView()!!.findViewById<CustomDrawerLayout>(R.id.shopsDrawerLayout)
        // Kept for the toggle buttons, hideShopList and the tablet check in animateMapTo, which
        // all dereference it with !!.
        this.shopsDrawer = mCustomDrawerLayout
        mCustomDrawerLayout?.addDrawerListener(drawerStateNotificationListener)

        // button filter
        view.findViewById<View>(R.id.btnFilter).setOnClickListener {
            val filter = ShopsFilterFragment()
            filter.setCallback(this@ShopsFragment)
            showDialog(filter)
        }

        // button zoom
        view.findViewById<View>(R.id.btnPosition).setOnClickListener { onScrollToLocationAction() }

        // ACTION ON THE SEARCHBAR
        val searchBar = view.findViewById<ClearableEditText>(R.id.search)
        searchBar.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            // close the shop list when the search bar gets the focus
            if (hasFocus) {
                hideShopList()
            }
        }
        // Key events other than key down return before the keyboard is hidden.
        searchBar.setOnEditorActionListener(TextView.OnEditorActionListener { v, _, event ->

            if (event != null && event.action != KeyEvent.ACTION_DOWN) {
                return@OnEditorActionListener false
            }

            // Returns true from every path, so the editor action is never reported as consumed.
            Utils.nonNull(activity)

            // hide the keyboard
            val windowToken = searchBar.windowToken
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            if (imm != null) imm.hideSoftInputFromWindow(windowToken, 0)

            // set the focus on a dummy view to get the searchbar out of focus
            view.findViewById<View>(R.id.dummy).requestFocus()

            // An empty search text leaves the map unchanged; the keyboard is still hidden and the
            // focus moved away.
            val text = v.text.toString()
            if (text.isEmpty()) {
                return@OnEditorActionListener false
            }

            // track the search
            trackClick("shops/search")

            searchForAddress(text)

            false
        })

        // BUTTON TOGGLE LIST.. called on the map, with the toggle button
        val btnShopListToggleMain = view.findViewById<ImageButton>(R.id.shopsToggleMain)
        // Gravity.RIGHT is the same edge that animateMapTo checks with isDrawerOpen(5).
        btnShopListToggleMain.setOnClickListener { shopsDrawer!!.openDrawer(Gravity.RIGHT) }

        // BUTTON TOGGLE LIST.. called on the list, with the hide button
        val btnShopListToggle = view.findViewById<ImageButton>(R.id.shopsToggle)
        btnShopListToggle.setOnClickListener { shopsDrawer!!.closeDrawers() }

        // shop list
        shopListView = view.findViewById<ListView>(R.id.shops)
        // A tap on a list row moves the camera to that shop and opens its marker's info window,
        // which runs getInfoWindow and so also selects the shop.
        shopListView!!.onItemClickListener = object : AdapterView.OnItemClickListener {

            override fun onItemClick(parent: AdapterView<*>, itemView: View?, position: Int, id: Long) {

                val shopsItem = parent.getItemAtPosition(position) as ShopsItem

                // On phones the list drawer covers the map, so it is closed first; in tablet mode
                // it stays open and animateMapTo offsets the target instead.
                if (!isTabletMode) {
                    hideShopList()
                }

                animateMapTo(shopsItem.geoPoint)

                // The marker is looked up by shopId; if the markers were drawn from a different
                // list, no marker is found and only the camera moves.
                val marker = markerList.get(shopsItem.shopId)
                marker?.showInfoWindow()

            }
        }

        // A restored State brings back the list, the markers and the sort order; otherwise an
        // empty one is made, so later code can use state!! from here on.
        if (savedInstanceState != null) {
            state = savedInstanceState.getSerializable("state") as State
        }

        if (state == null) {
            state = State()
        }
    }

    override fun onStart() {
        super.onStart()

        val analyticsSection = "shops"
        trackPage(analyticsSection)
    }

    /**
     * Runs once for each new GoogleMap from setUpMapIfNeeded: builds the pin bitmaps, moves the
     * camera to the stored position and attaches all map listeners, then handles any pending
     * initial address.
     */
    private fun initializeMap() {
        Log.d(TAG, "Initializing Map...")

        // The pins are built here, so addShopMarkers and resetSelectedMarkerIcon can only use them
        // after a map has been initialized.
        holidayPin = bitmapDescriptorFromVector(R.drawable.ic_shops_pin_holiday)
        shopsPin = bitmapDescriptorFromVector(R.drawable.ic_shops_pin_normal)
        selectedPin = bitmapDescriptorFromVector(R.drawable.ic_shops_pin_selected)
        selectedParcelLockPin = bitmapDescriptorFromVector(R.drawable.ic_shops_pin_parcel_lock_selected)
        parcelLockPin = bitmapDescriptorFromVector(R.drawable.ic_shops_pin_parcel_lock)

        // adjust the map ui settings
        map!!.uiSettings.setIndoorLevelPickerEnabled(false)

        map!!.uiSettings.setMyLocationButtonEnabled(false)

        map!!.uiSettings.setCompassEnabled(false)

        // set inital position
        setInitialCameraPosition()

        // listener for moving camera
        map!!.setOnCameraChangeListener(object : GoogleMap.OnCameraChangeListener {
            // Every camera move passes through here, whether it comes from the user or from
            // animateCamera calls in this class.
            override fun onCameraChange(cameraPosition: CameraPosition) {
                val target = cameraPosition.target

                // The first change after creation has no lastCameraLocation and always loads;
                // later, with the 150 threshold, a move of 100 from the last load point loads
                // nothing while one of 200 does.
                var shouldLoad = true

                if (lastCameraLocation != null) {
                    val dist = FloatArray(1)
                    Location.distanceBetween(lastCameraLocation!!.latitude, lastCameraLocation!!.longitude, target.latitude, target.longitude, dist)

                    // only load data if new location is a minimum distance to the old one
                    shouldLoad = dist[0] > LOAD_DISTANCE_THRESHOLD
                }

                // preventNextShopUpdate wins over both reasons to load, so a camera move started
                // by addShopsToMap does not start a new load on its own.
                if ((shouldLoad || resetShopsOnNextUpdate) && !preventNextShopUpdate) {
                    if (resetShopsOnNextUpdate) {
                        Log.d(TAG, "reset of shops requested")
                        loadShopsAround(target, true, true)
                        resetShopsOnNextUpdate = false
                    } else {
                        loadShopsAround(target, false, false)
                    }
                    // The threshold is measured from the last load, so a series of short moves
                    // loads once their total distance exceeds LOAD_DISTANCE_THRESHOLD.
                    lastCameraLocation = target
                }

                // The skip flag lasts for exactly one camera change, whether or not a load would
                // have happened.
                preventNextShopUpdate = false

                // Zoom and center are written back to ShopsService on every change, and
                // setInitialCameraPosition and animateMapTo read them from there.
                if (shopsService != null) {
                    shopsService!!.setMapZoom(cameraPosition.zoom)
                }

                if (shopsService != null) {
                    shopsService!!.setMapCenter(target)
                }
            }
        })

        // marker click listener info window
        map!!.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            // The marker snippet holds the marker's index in the list that addShopMarkers drew,
            // which is state.mapShopsItems for every caller here, so it is parsed back into an
            // index into that list.
            override fun getInfoWindow(marker: Marker): View? {

                val shopId = Integer.parseInt(marker.snippet)
                val state = state
                if (state != null) {
                    val shopsItem = state!!.mapShopsItems[shopId]
                    if (shopsItem != null) {
                        // The old selection gets its normal pin back before the new one is stored
                        // and given a selected pin, so at most one marker shows a selected icon.
                        resetSelectedMarkerIcon()
                        setSelectedShop(shopsItem)
                        if (shopsItem.isParcelLock) {
                            marker.setIcon(selectedParcelLockPin)
                        } else {
                            marker.setIcon(selectedPin)
                        }

                        val view = LayoutInflater.from(activity).inflate(R.layout.shops_callout, null, false)

                        if (view == null) {
                            Log.wtf("A", "AHA")
                        }

                        val shopName = view.findViewById<TextView>(R.id.nameShopsCallout)
                        shopName.text = shopsItem.name

                        val shopStreet = view.findViewById<TextView>(R.id.streetShopsCallout)
                        // Shops on holiday show their holiday period in place of the street.
                        if (shopsItem.isOnHoliday) {
                            shopStreet.text = getHolidayInfo(shopsItem)
                        } else {
                            shopStreet.text = shopsItem.street
                        }


                        return view
                    }
                }

                // Returning null from both adapter methods leaves the Maps library to draw its
                // default window for a marker whose index has no shop.
                return null
            }

            override fun getInfoContents(marker: Marker): View? {
                return null
            }
        })

        map!!.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
            override fun onInfoWindowClick(info: Marker) {

                // show a detail dialog when an info window is clicked
                val shopId = Integer.parseInt(info.snippet)
                // Same snippet-to-index lookup as in getInfoWindow; an index outside the list
                // makes the list access throw.
                val shopsItem = state!!.mapShopsItems[shopId]
                if (shopsItem != null) {
                    showShopItem(shopsItem)
                }
            }
        })

        // scroll to my location once it becomes available
        map!!.setOnMyLocationChangeListener(object : GoogleMap.OnMyLocationChangeListener {
            override fun onMyLocationChange(location: Location?) {

                // Acts only when scrollToCurrentLocation asked for it because no fix was known
                // yet; the flag is then cleared, so later location updates do not move the camera.
                if (scrollToMyLocation && location != null) {

                    val latLng = LatLng(location.latitude, location.longitude)

                    // The camera move that follows reloads shops around the new position with
                    // clearing and rezooming.
                    resetShopsOnNextUpdate = true
                    animateMapTo(latLng)
                    setReferencePosition(latLng)

                    scrollToMyLocation = false
                }
            }
        })

        // on empty map click listener
        map!!.setOnMapClickListener(object: GoogleMap.OnMapClickListener {
            // A tap on empty map clears the selection and gives the selected marker its normal pin
            // back.
            override fun onMapClick(latLng: LatLng?) {
                resetSelectedMarkerIcon()
                setSelectedShop(null)
            }
        })

        onMapReadyToGo()
    }

    /**
     * Executed when map is opened and are ready to start.
     */
    private fun onMapReadyToGo() {
        // A search for an initial adress is requested
        if (initialAddress != null && !initialAddress!!.isEmpty()) {
            // initialAddress is not cleared, so each new map after a resume searches for it again.
            searchForAddress(initialAddress!!)
        }
    }

    /**
     * Must be called before the map is ready for the address to be searched in onMapReadyToGo.
     */
    fun setInitialAddressExplicitFunctions(initialAddress: String?) {
        this.initialAddress = initialAddress
    }

    /**
     * Requests the map first, and because getMapAsync answers later, the markers redrawn below go
     * to the previous map, or nowhere while map is still null.
     */
    override fun onResume() {
        super.onResume()
        Utils.nonNull(activity)
        setUpMapIfNeeded()

        // Check if Google Play Services are available on this device
        val status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity!!)
        // Any status other than success stops the resume here, so neither stored markers nor the
        // list are restored.
        if (status != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                // the error can be resolved by the user
                val GPS_REQUEST_ERROR_DIALOG = 1001
                // A problem the user can fix gets the Play Services dialog with request code 1001;
                // any other gets a toast.
                GooglePlayServicesUtil.showErrorDialogFragment(status, activity, GPS_REQUEST_ERROR_DIALOG)

            } else {
                Toast.makeText(activity, "Gerät ist nicht kompatibel!", Toast.LENGTH_LONG).show()
            }
            return
        }
        // insert the old shops from the state object
        if (!state!!.mapShopsItems.isEmpty()) {
            // Shops kept in State are drawn again without a network load.
            addShopMarkers(state!!.mapShopsItems)
        }
        // Needs shopListAdapter from onActivityCreated and state from onViewCreated, both of which
        // run before onResume.
        updateListShopsItems()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("state", state)
    }

    /**
     * Sets up shopsService, the map fragment and the list adapter, which onResume and the load
     * callbacks then use with !!.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Utils.nonNull(activity)
        Utils.nonNull(application)

        shopsService = application!!.shopsService

        val fragmentManager = childFragmentManager
        // After recreation the child fragment manager already holds the map fragment, so it is
        // reused and no second one is added.
        mapFragment = fragmentManager.findFragmentById(R.id.mapView) as? SupportMapFragment

        // create the map fragment if it does not exist yet
        if (mapFragment == null) {

            mapFragment = SupportMapFragment.newInstance()

            if (mapFragment != null) {
                val ft = fragmentManager.beginTransaction()
                ft.replace(R.id.mapView, mapFragment!!)
                ft.commit()
            }
        }

        // initialize the maps sdk
        MapsInitializer.initialize(activity!!)

        val inflater = LayoutInflater.from(context)
        // The adapter starts empty and is filled by updateListShopsItems.
        shopListAdapter = ShopListAdapter(inflater)
        shopListView!!.adapter = shopListAdapter

    }

    /**
     * Cancelling both handles stops pending shop and address requests when the fragment leaves its
     * activity.
     */
    override fun onDetach() {
        super.onDetach()
        task.cancel()
        searchTask.cancel()
    }

    /**
     * Reloads around the current camera target with the old markers cleared but the zoom
     * unchanged; without a map the change is picked up by the next load.
     */
    override fun onFilterChanged() {
        if (map != null) {
            val center = map!!.cameraPosition.target
            loadShopsAround(center, true, false)
        }
    }

    /**
     * Stores the position that a search or location jump centered on; nothing here reads it back.
     */
    private fun setReferencePosition(LatLng: LatLng?) {
        if (shopsService != null) {
            shopsService!!.setMapReference(LatLng)
        }
    }

    private fun setUpMapIfNeeded() {
        // The map fragment makes a map for each of its views, so the map is asked for on every
        // resume and a new one is set up in the asynchronous callback. Until then map is the
        // previous view's map, or null at first, when map-dependent actions return early.
        mapFragment!!.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                if (this@ShopsFragment.map !== googleMap) {
                    this@ShopsFragment.map = googleMap
                    initializeMap()
                }
            }
        })
    }

    /**
     * Centers the camera on the center and zoom kept in ShopsService, so a new map continues where
     * the last camera change or animateMapTo left off.
     */
    protected open fun setInitialCameraPosition() {
        var update: CameraUpdate? = null

        if (shopsService != null) {
            val zoom = shopsService!!.mapZoom
            val location = shopsService?.mapCenter
            update = CameraUpdateFactory.newLatLngZoom(location, zoom)

        }
        map!!.animateCamera(update)
    }

    /**
     * Add a list of shops to the list
     */
    private fun addShopsToList(shopsItems: List<ShopsItem>) {
        // The list is replaced, not merged: it always shows exactly the shops of the latest load.
        Log.d(TAG, String.format("Adding %d shops to the list", shopsItems.size))
        state!!.listShopsItems.clear()
        state!!.listShopsItems.addAll(shopsItems)

        updateListShopsItems()
    }

    /**
     * Adds a list of shops to the map
     */
    private fun addShopsToMap(position: LatLng, shopsItems: MutableList<ShopsItem>, clearOld: Boolean, resetZoom: Boolean) {

        // Merges one load into state.mapShopsItems, either replacing it or appending only unseen
        // shops while keeping the total near MAX_SHOPS, optionally zooms to the nearest shops, and
        // redraws every marker.
        Log.d(TAG, String.format("Adding %d shops to the map", shopsItems.size))

        // Without a map nothing in State changes, although loadShopsAround still updates the list
        // afterwards.
        if (map == null) {
            return
        }

        // clearOld comes from the reset flag or a filter change and drops all earlier shops and
        // markers.
        if (clearOld) {
            // clear everything
            map!!.clear()
            state!!.mapShopsItems.clear()
            // insert all shops
            state!!.mapShopsItems.addAll(shopsItems)

        } else {
            // Remove all duplicate shops first
            val alreadyLoadedShops = ArrayList<ShopsItem>()
            // contains relies on ShopsItem equality; shops already in the map list are skipped,
            // and alreadyLoadedShops ends up with only the unseen ones.
            for (shopItem in shopsItems) {
                if (!state!!.mapShopsItems.contains(shopItem)) {
                    alreadyLoadedShops.add(shopItem)
                }
            }

            // do not continue if no shops should be added
            if (alreadyLoadedShops.isEmpty()) {
                // With no unseen shops the markers are left as they are and no zoom is done, even
                // when resetZoom is set.
                return
            }

            // remove first X shops to make space for the new ones
            var sizeDiff = state!!.mapShopsItems.size + alreadyLoadedShops.size - MAX_SHOPS
            // Oldest shops go first: with 190 kept, 30 new and MAX_SHOPS 200, sizeDiff is 20 and
            // the first 20 entries are removed, leaving 170 plus 30.
            if (sizeDiff > 0) {
                if (sizeDiff >= state!!.mapShopsItems.size) {
                    state!!.mapShopsItems.clear()
                } else {
                    // The pre-decrement runs the body exactly sizeDiff times.
                    while (--sizeDiff >= 0) {
                        state!!.mapShopsItems.removeAt(0)
                    }
                }
            }

            // insert only the new shops
            state!!.mapShopsItems.addAll(alreadyLoadedShops)
        }

        // adjust zoom if applicable
        if (resetZoom) {
            // Sorts the loaded list in place, so the list handed to addShopsToList afterwards
            // arrives in this center-distance order.
            Collections.sort(shopsItems, CenterDistanceComparator(position))

            // Up to five nearest shops, e.g. two results give bounds around the position and both
            // shops.
            val numberOfShopsToFit = Math.min(shopsItems.size, 5)

            if (numberOfShopsToFit > 0) {
                val builder = LatLngBounds.builder()
                builder.include(position)
                // The bounds cover the search position plus the nearest shops, so a single shop
                // found is shown as well.
                for (i in 0 until numberOfShopsToFit) {
                    builder.include(shopsItems[i].geoPoint)
                }
                // Keeps the camera change caused by this zoom from triggering another load.
                preventNextShopUpdate = true
                map!!.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), resources.getDimensionPixelSize(R.dimen.shops_map_padding)))
            }
        }

        // Markers are drawn from the kept map list, not only from this load.
        addShopMarkers(state!!.mapShopsItems)
    }

    /**
     * Opens the detail dialog for the shop whose info window was tapped.
     */
    protected open fun showShopItem(shopsItem: ShopsItem?) {
        val fragment = ShopsDetailFragment.instance(shopsItem!!)
        showDialog(fragment)
    }

    /**
     * Clears the map and draws one marker per shop; a marker's snippet is its index in shopsItems
     * and markerList maps shopId to the marker.
     */
    protected open fun addShopMarkers(shopsItems: List<ShopsItem>) {

        if (map == null) {
            return
        }

        // The markers are drawn anew from the kept shops, so the map never holds more than MAX_SHOPS.
        map!!.clear()
        markerList.clear()

        var i = 0
        val len = shopsItems.size
        while (i < len) {

            val shopsItem = shopsItems[i]
            val markerOptions = MarkerOptions()
            markerOptions.position(shopsItem.geoPoint)
            markerOptions.title(shopsItem.name)
            markerOptions.snippet(i.toString())
            markerOptions.anchor(1f, 1f)

            // The holiday pin wins over the parcel-lock pin, and resetSelectedMarkerIcon uses the
            // same order.
            val icon: BitmapDescriptor?

            if (shopsItem.isOnHoliday) {
                // shops on holiday should have a special pin
                icon = holidayPin
            } else if (shopsItem.isParcelLock) {
                icon = parcelLockPin
            } else {
                icon = shopsPin
            }

            markerOptions.icon(icon)
            markerOptions.visible(true)
            val marker = map!!.addMarker(markerOptions)
            // With duplicate shopIds in the list, the SparseArray keeps only one marker for that
            // id.
            markerList.append(shopsItem.shopId, marker)

            i++
        }
    }

    /**
     * Puts the normal icon back on the marker of the current selection; nothing happens without a
     * selection or a marker for its shopId.
     */
    private fun resetSelectedMarkerIcon() {
        val shop = getSelectedShop() ?: return
        val marker = markerList.get(shop.shopId) ?: return
        marker.setIcon(if (shop.isOnHoliday) holidayPin else if (shop.isParcelLock) parcelLockPin else shopsPin)
    }

    /**
     * Starts an asynchronous shop query around center; clearOld decides whether earlier shops are
     * dropped and resetZoom whether the camera zooms to the nearest results.
     */
    private fun loadShopsAround(center: LatLng, clearOld: Boolean, resetZoom: Boolean) {

        Log.d(TAG, "Start loading shops around $center")

        // Only the newest load is kept running, so results of an older camera position can't
        // overwrite a newer one.
        task.cancel()
        // A context is passed only for clearing loads; other loads pass null.
        val newTask = shopsService!!.getShopsInBackground(if (clearOld) activity else null, center, object : ResultOrErrorCallback<MutableList<ShopsItem>, RestError<HermesValidationError>> {

            override fun onResult(shopsList: MutableList<ShopsItem>?) {

                // A null list, as sent from onError, leaves the map and list unchanged.
                if (shopsList != null) {

                    var list = shopsList

                    // The parcel-lock filter produces a copy, so the map and the list both receive
                    // the same filtered shops.
                    if (hideParcelLocks) {
                        list = ArrayList<ShopsItem>()
                        for (shop in shopsList) {
                            if (!shop.isParcelLock) {
                                list.add(shop)
                            }
                        }
                    }
                    addShopsToMap(center, list, clearOld, resetZoom)
                    addShopsToList(list)
                }

                Log.d(TAG, "Done loading shops around " + center.toString())
            }

            // Errors are handled like an empty result, and a dialog appears only when there is no
            // network.
            override fun onError(error: RestError<HermesValidationError>) {
                this.onResult(null)
                if (error.isNoNetworkError) {
                    InfoDialog.handleApiError(activity, error)
                }
            }
        })

        // If the service returns no task, the previous handle is kept, which has already been
        // cancelled.
        if (newTask != null) {
            task = newTask
        }
    }

    /**
     * Turns the result of an address search into an action: nothing for null, a notice for no
     * match, a direct jump for one match and a chooser for several.
     */
    protected fun displaySearchResult(addressItems: List<AddressItem>?) {

        // The dialogs need an activity, so a result arriving after detach is dropped.
        if (activity == null) {
            return
        }

        // No result, nothing to display
        if (addressItems == null) {
            return
        }

        // No results
        if (addressItems.isEmpty()) {
            // The dialog can only be left with the OK button.
            val alertDialog = AlertDialog.Builder(activity!!)
            alertDialog.setMessage("Deine Adresse wurde nicht gefunden. Versuche es bitte erneut.")
            alertDialog.setCancelable(false)
            alertDialog.setNeutralButton(R.string.button_ok, null)
            alertDialog.show()

        } else if (addressItems.size == 1) {
            // Exactly one search result. Pick it
            displayAddressItem(addressItems[0])

        } else {
            // There is more than one match. Display them, and let the user decide
            val addressStrings = arrayOfNulls<CharSequence>(addressItems.size)
            var i = 0
            val len = addressStrings.size
            while (i < len) {
                addressStrings[i] = addressItems[i].address
                i++
            }

            val alertDialog = AlertDialog.Builder(activity!!)
            alertDialog.setTitle("Bitte wählen")
            // which is the position tapped, and addressStrings was filled in the same order as
            // addressItems.
            alertDialog.setItems(addressStrings) { dialog, which -> displayAddressItem(addressItems[which]) }

            alertDialog.show()
        }
    }

    /**
     * The reset flag makes the camera move started by animateMapTo reload shops around the address
     * with clearing and rezooming.
     */
    private fun displayAddressItem(addressItem: AddressItem) {
        resetShopsOnNextUpdate = true
        animateMapTo(addressItem.getGeoPoint())
        setReferencePosition(addressItem.getGeoPoint())
    }

    /**
     * Only location requests sent by checkAndRequestPermissions are handled; other request codes
     * are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_LOCATION) {

            var allPermissionsGranted = true

            // One denied entry is enough to show the denial dialog; an empty result array leaves
            // the flag true.
            for (grantResult in grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    allPermissionsGranted = false
                }
            }

            // setMyLocationEnabled checks the permissions again, so the scroll only runs if a
            // location permission is really granted.
            if (allPermissionsGranted) {
                if (setMyLocationEnabled()) onScrollToLocationAction()
            } else {
                showPermissionDeniedDialog()
            }
        }
    }

    // ACTIONS

    /**
     * Hide the shops list
     */
    private fun hideShopList() {
        // Closes every drawer of the shops layout, not just the list.
        shopsDrawer!!.closeDrawers()
    }

    /**
     * Callback for the retry button in permissions dialog
     */
    private fun retryPermissionRequestListener(): DialogInterface.OnClickListener {
        // Retrying asks for both location permissions again, and the answer comes back through
        // onRequestPermissionsResult.
        return object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                checkAndRequestPermissions()
            }
        }
    }

    /**
     * Animates to latLng with the zoom kept in ShopsService and stores the resulting center there;
     * the camera change that follows may start a shop load.
     */
    private fun animateMapTo(latLng: LatLng) {
        if (map == null) {
            return
        }

        // if drawer is open, position is no longer in center of the screen and latlng needs to be modified
        val latLng2: LatLng
        // On tablets the open list covers the right side, so the target is moved right in screen
        // space, e.g. a list width of 400 pixels shifts it by 200 pixels, to place latLng in the
        // middle of the visible part.
        if (isTabletMode && shopsDrawer!!.isDrawerOpen(5)) {
            val mapPoint = map!!.projection.toScreenLocation(latLng)
            mapPoint.x = mapPoint.x + shopListView!!.width / 2
            latLng2 = map!!.projection.fromScreenLocation(mapPoint)

        } else {
            latLng2 = latLng
        }

        // The shifted center is stored, so a later setInitialCameraPosition restores the same
        // view.
        if (shopsService != null) {
            shopsService!!.setMapCenter(latLng2)
        }

        // The zoom is read after setMapZoom in scrollToCurrentLocation, so that path animates at
        // 15.
        val zoom = shopsService?.mapZoom

        map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng2, zoom!!))
    }

    /**
     * Handler of the position button: closes the list, then either asks to turn on location
     * services or jumps to the current location once the my-location layer can be enabled.
     */
    private fun onScrollToLocationAction() {

        hideShopList()
        trackClick("shops/position")

        if (map == null) {
            return
        }

        // Location services are checked before permissions, so a device with location off gets the
        // settings dialog first.
        if (!isLocationEnabled(context)) {
            showMissingLocationServiceDialog()
        } else {
            if (setMyLocationEnabled()) {
                scrollToCurrentLocation()
            }
        }
    }

    /**
     * Set when a jump to the own location was asked for before a fix existed; the my-location
     * listener in initializeMap then does the jump.
     */
    @Volatile private var scrollToMyLocation = false

    /**
     * Uses the last fix of the my-location layer, or defers to the listener when there is none
     * yet.
     */
    private fun scrollToCurrentLocation() {

        val location = map!!.myLocation
        if (location == null) {
            scrollToMyLocation = true
        } else {

            val LatLng = LatLng(location.latitude, location.longitude)
            resetShopsOnNextUpdate = true

            if (shopsService != null) {
                // The zoom is stored before animateMapTo because that method reads the zoom from
                // ShopsService.
                shopsService!!.setMapZoom(15f)
            }

            animateMapTo(LatLng)
            setReferencePosition(LatLng)
        }
    }

    /**
     * Renders a drawable at its intrinsic size into an ARGB_8888 bitmap, because marker icons take
     * bitmaps.
     */
    private fun bitmapDescriptorFromVector(vectorResId: Int): BitmapDescriptor {
        // A drawable that can't be loaded makes the !! throw.
        val vectorDrawable = ResourcesCompat.getDrawable(resources, vectorResId, null)
        val bitmap = Bitmap.createBitmap(vectorDrawable!!.intrinsicWidth, vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
        vectorDrawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Only one address search runs at a time; a new one cancels the last.
     */
    private fun searchForAddress(search: String?) {

        searchTask.cancel()

        searchTask = shopsService!!.getAddressItemsInBackground(activity, search, object : ResultOrErrorCallback<MutableList<AddressItem>, RestError<HermesValidationError>> {

            override fun onResult(addressItems: MutableList<AddressItem>?) {
                displaySearchResult(addressItems)
            }

            override fun onError(error: RestError<HermesValidationError>) {
                // This status is also tracked under a separate name; the error dialog below is
                // shown for every search error.
                if (error.httpStatus == -100) {
                    // track over query limit errors
                    trackClick("shops/OVER_QUERY_LIMIT")
                }
                InfoDialog.handleApiError(activity, error)
            }
        })
    }

    /**
     * Adds the shops to the view and sorts them before
     */
    private fun updateListShopsItems() {
        // Add items to ListView
        shopListAdapter!!.setShopItems(state!!.listShopsItems)
        // The sort order comes from State, so it survives recreation together with the list.
        shopListAdapter!!.sort(if (state!!.sortAtoZ) aToZComparator else distanceComparator)
    }

    // utils

    private fun setMyLocationEnabled(): Boolean {
        // Returns true when a location permission is held and a map exists, turning on the
        // my-location layer if needed; without either permission it starts the request and returns
        // false.
        Utils.nonNull(activity)

        val hasLocationPermission = ContextCompat.checkSelfPermission(activity!!, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED

        var hasLocationCoarsePermission = ContextCompat.checkSelfPermission(activity!!, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED

        // One of fine or coarse location is enough here, while checkAndRequestPermissions asks
        // again whenever either one is missing.
        if (!hasLocationPermission && !hasLocationCoarsePermission) {
            checkAndRequestPermissions()
            return false
        }

        // Without a map it returns false even when permissions are granted.
        if (map != null && !map!!.isMyLocationEnabled) {
            map!!.isMyLocationEnabled = true
            return true
        } else if (map != null && map!!.isMyLocationEnabled) {
            return true
        }

        return false
    }

    /**
     * The getter makes a new listener on every access; onViewCreated reads it once.
     */
    private val drawerStateNotificationListener: DrawerLayout.DrawerListener
        get() = object : DrawerLayout.DrawerListener {

            // Offsets of exactly 1 and 0 mean fully open and fully closed, and only those report a
            // state.
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

                // update the drawer state when it is fully opened or closed
                if (slideOffset == 1f) {
                    notifyDrawerState(true)
                } else if (slideOffset == 0f) {
                    notifyDrawerState(false)
                }
            }

            override fun onDrawerOpened(drawerView: View) {}

            override fun onDrawerClosed(drawerView: View) {}

            // On settling the reported state is flipped ahead of the slide reaching 0 or 1, which
            // then reports the final value.
            override fun onDrawerStateChanged(status: Int) {
                if (status == DrawerLayout.STATE_SETTLING) {
                    notifyDrawerState(!isShopDrawerOpen)
                }
            }

        }

    /**
     * Subclasses override this to react; this base version only records the value.
     */
    protected open fun notifyDrawerState(isOpen: Boolean) {
        isShopDrawerOpen = isOpen
    }

    /**
     * Requests fine and coarse location together if either is missing, through PermissionService
     * with this fragment as target, so the result arrives in onRequestPermissionsResult.
     */
    private fun checkAndRequestPermissions() {
        Utils.nonNull(activity)

        val isFineLocationNotGranted = ContextCompat.checkSelfPermission(activity!!, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
        val isCoarseLocationNotGranted = ContextCompat.checkSelfPermission(activity!!, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED
        if (isFineLocationNotGranted || isCoarseLocationNotGranted) {
            val permissions = arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
            val permissionService = DI.get(PermissionService::class.java)
            permissionService.requestPermission(activity, permissions, PERMISSIONS_REQUEST_CODE_ACCESS_LOCATION, this)
        }
    }

    /**
     * The confirm button retries the permission request.
     */
    private fun showPermissionDeniedDialog() {
        InfoDialog.showActionDialog(context,
                getString(R.string.title_hint),
                getString(R.string.permission_location_denied),
                null,
                getString(R.string.button_allow),
                retryPermissionRequestListener())
    }

    /**
     * The confirm button opens the system location settings.
     */
    private fun showMissingLocationServiceDialog() {
        InfoDialog.showActionDialog(context,
                getString(R.string.shop_finder_no_location_service_title),
                getString(R.string.shop_finder_no_location_service_text),
                null,
                getString(R.string.button_settings),
                DialogInterface.OnClickListener { dialog, which -> openLocationSettings() })
    }

    /**
     * Opens the location source settings from the activity with request code 12345; this class
     * does not handle that result.
     */
    private fun openLocationSettings() {
        Utils.nonNull(activity)
        val action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
        activity!!.startActivityForResult(Intent(action), 12345)
    }

    // -----------------------------------------------------------------------------------------
    // Holiday Info Methode
    // -----------------------------------------------------------------------------------------

    private fun getHolidayInfo(shopsItem: ShopsItem): String {
        // Only the first holiday of the shop is shown.
        val holidays = shopsItem.holidays
        var holidayInformation = "Urlaub von"
        // Without holidays the text stays "Urlaub von" with no dates.
        if(holidays != null && holidays.isNotEmpty()){
            val holiday = holidays[0]
            val start: String? = holiday.component1()
            val end: String? = holiday.component2()
            try {
                // A missing start or end is parsed as an empty string, which throws ParseException
                // and leaves the text without dates.
                val startDate: Date? = HOLIDAY_IN_FORMAT.parse(start ?: "")
                val endDate: Date? = HOLIDAY_IN_FORMAT.parse(end ?: "")

                // The output keeps day and month only, using HOLIDAY_OUT_FORMAT.
                val formattedStart = HOLIDAY_OUT_FORMAT.format(startDate ?: "")
                val formattedEnd = HOLIDAY_OUT_FORMAT.format(endDate ?: "")

                // The period goes on a second line, giving "Urlaub von", a line break, then
                // "<start> bis <end>".
                holidayInformation = holidayInformation + "\n"
                holidayInformation = "${holidayInformation}$formattedStart bis $formattedEnd"
            } catch (e: ParseException) {
                // On a parse failure the error is printed and the text without dates is returned.
                e.printStackTrace()
            }
        }

        return holidayInformation
    }

    //------------------------------------------------------------------


    /**
     * Sorts shops by their distance
     */
    private object DistanceComparator : Comparator<ShopsItem> {

        /**
         * The difference is truncated to Int, so distances less than one unit apart, e.g. 120.7
         * and 120.2, compare as equal.
         */
        override fun compare(lhs: ShopsItem, rhs: ShopsItem): Int {
            return (lhs.distance - rhs.distance).toInt()
        }
    }

    /**
     * Sorts shops by their distance to the given center
     */
    private class CenterDistanceComparator(private val center: LatLng) : Comparator<ShopsItem> {

        /**
         * Orders shops by straight-line distance from center, used by addShopsToMap to pick the
         * nearest five for zooming.
         */
        override fun compare(item1: ShopsItem, item2: ShopsItem): Int {
            // distanceBetween writes the distance into index 0 and, for a longer array, the
            // initial bearing into index 1; only index 0 is used.
            val dist1 = FloatArray(2)
            val dist2 = FloatArray(2)

            Location.distanceBetween(center.latitude, center.longitude, item1.latitude, item1.longitude, dist1)
            Location.distanceBetween(center.latitude, center.longitude, item2.latitude, item2.longitude, dist2)

            // As in DistanceComparator, the truncation to Int makes distances less than one meter
            // apart equal.
            return (dist1[0] - dist2[0]).toInt()
        }
    }

    /**
     * Sorts shops alphabetically by their name
     */
    private object AToZComparator : Comparator<ShopsItem> {

        /**
         * Plain String compareTo, so the order is case-sensitive and not locale-aware.
         */
        override fun compare(lhs: ShopsItem, rhs: ShopsItem): Int {
            return lhs.name.compareTo(rhs.name)
        }
    }

    /**
     * Written to the bundle in onSaveInstanceState and read back in onViewCreated; the two lists
     * are kept separately because the map list merges loads while the list shows only the latest
     * load.
     */
    private class State : Serializable {
        /** list items */
        internal var listShopsItems: MutableList<ShopsItem> = ArrayList()
        /** the shop markers that are put into the map */
        internal var mapShopsItems: MutableList<ShopsItem> = ArrayList()
        /** true if A to Z is selected, false if distance is selected */
        internal var sortAtoZ: Boolean = false
    }

    /**
     * ListAdapter that keeps the sorting and allows manual and thread safe sorting
     */
    private class ShopListAdapter(private val layoutInflater: LayoutInflater) : BaseAdapter() {

        /**
         * Guards replacing and sorting shopItems; getView and getCount read it without the lock.
         */
        private val mLock = Any()

        /** the current list of items, could be different from the original set */
        private var shopItems: MutableList<ShopsItem> = ArrayList()

        /**
         * The distance is divided by 1000 and shown with at most two decimals and a km suffix,
         * e.g. 1234 gives 1.234 and is shown rounded to 1.23, with the decimal separator of the
         * default locale.
         */
        private val decimalFormat = DecimalFormat("##0.## km")

        override fun getCount(): Int {
            return shopItems.size
        }

        override fun getItem(position: Int): Any {
            return shopItems[position]
        }

        override fun getItemId(position: Int): Long {
            return shopItems[position].shopId.toLong()
        }

        /**
         * Reuses convertView when the list hands one in and only inflates a row when it doesn't.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            var lay: View? = convertView
            if (lay == null) {
                lay = this.layoutInflater.inflate(R.layout.list_item_shops, parent, false)
            }

            val item = getItem(position) as ShopsItem

            (lay!!.findViewById<View>(R.id.name) as TextView).text = item.name
            (lay.findViewById<View>(R.id.street) as TextView).text = item.street
            (lay.findViewById<View>(R.id.city) as TextView).text = item.zipCode + " " + item.city
            (lay.findViewById<View>(R.id.distance) as TextView).text = decimalFormat.format(item.distance / 1000.0)

            return lay
        }

        /**
         * The items are copied, so later changes to the list in State don't reach the adapter
         * until the next call.
         */
        fun setShopItems(shopItems: List<ShopsItem>) {
            synchronized(mLock) {
                this.shopItems = ArrayList(shopItems)
            }
            notifyDataSetChanged()
        }


        /**
         * Sorts the adapter's own copy in place and redraws the list.
         */
        fun sort(comp: Comparator<in ShopsItem>) {
            synchronized(mLock) {
                Collections.sort(shopItems, comp)
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Date formats, load limits and the location-services check used by the fragment.
     */
    companion object {
        private val TAG = ShopsFragment::class.java.simpleName

        /**
         * Parses holiday times with a numeric zone offset such as +0100.
         */
        val HOLIDAY_IN_FORMAT: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMANY)
        val HOLIDAY_OUT_FORMAT: DateFormat = SimpleDateFormat("dd.MM.", Locale.GERMANY)
        val HOLIDAY_OUT_FORMAT_LONG: DateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)

        /**
         * Minimum camera movement, in meters as returned by Location.distanceBetween, before a
         * camera change loads shops again.
         */
        private const val LOAD_DISTANCE_THRESHOLD = 150f

        @Suppress("unused")
        private const val NUMBER_OF_SHOPS_FOR_CENTERING = 5
        private const val PERMISSIONS_REQUEST_CODE_ACCESS_LOCATION = 70247102
        /**
         * Upper bound for the merged marker list in addShopsToMap.
         */
        private const val MAX_SHOPS = 200

        /**
         * Reports whether location services are on: on KitKat and later it reads the location
         * mode, before that it checks for any allowed provider.
         */
        fun isLocationEnabled(context: Context?): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // If the setting can't be found, the mode stays off and the method returns false.
                var locationMode = Settings.Secure.LOCATION_MODE_OFF
                try {
                    if (context != null)
                        locationMode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)

                } catch (e: Settings.SettingNotFoundException) {
                    e.printStackTrace()
                }

                return locationMode != Settings.Secure.LOCATION_MODE_OFF

            } else {
                // A null context returns false in this branch as well as in the newer one.
                val locationProviders : String? = if (context != null) {
                    Settings.Secure.getString(context.contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
                } else {
                    return false
                }
                return !TextUtils.isEmpty(locationProviders)
            }
        }
    }
}
