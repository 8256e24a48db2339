/*
 * Shows the user's stored shipments in a tabbed, swipeable list and lets them add new ones by a
 * typed or scanned tracking ID. Each tab carries a ShipmentDirection tag. The selected tab's
 * direction is kept in directionFilter and pushed to the ShipmentListRecycler, and the promo
 * panels, the FAB and the tab badges are recomputed from the adapter and the storage service
 * whenever a tab changes or onServiceUpdate fires. A search goes from the input through
 * checkIDAndPerformSearch, validTrackingID and performSearch, which checks the stored list for
 * duplicates before calling trackingService and then opens the tab that matches the result. Views
 * are found in onViewCreated, the real adapter is attached in onActivityCreated, and the login
 * listeners are added and removed in pairs across resume and pause and across view creation and
 * destruction.
 */
package de.dallera.app.fragments.tracking

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bowyer.app.fabtoolbar.FabToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import de.dallera.app.R
import de.dallera.app.adapters.tracking.ShipmentListRecycler
import de.dallera.app.adapters.tracking.interfaces.OnShipmentClickListener
import de.dallera.app.adapters.tracking.interfaces.SwipeToDeleteCallback
import de.dallera.app.capture.CaptureActivity
import de.dallera.app.fragments.account.LoginFragment
import de.dallera.app.fragments.edl.DesiredDeliveryFragment
import de.dallera.app.fragments.parcellabel.LabelOverviewFragment
import de.dallera.app.models.ShipmentDirection
import de.dallera.app.models.TrackingItem
import de.dallera.app.models.Utils
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.models.gson.account.LoginTokens
import de.dallera.app.models.gson.edl.BookableDetails
import de.dallera.app.services.Login.LoginListenerAdapter
import de.dallera.app.services.Callback
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.services.TrackingItemsStorageService
import de.dallera.app.tasks.Task
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog
import de.dallera.app.util.hide
import de.dallera.app.util.show
import de.dallera.app.widgets.CustomPasteEditText
import java.util.ArrayList
import java.util.regex.Pattern

class TrackingListFragment : TrackingBaseFragment() {

    companion object {
        /**
         * Index of the tab opened on first start and after an app update; readLastTab also clamps
         * any saved index above it down to this value.
         */
        private const val DEFAULT_TAB = 1
        private const val FIRST_TAB = 0

        /**
         * Request code sent with the scanner intent; onActivityResult handles only results that
         * carry it together with RESULT_OK.
         */
        private const val QR_REQUEST_CODE = 42

        // Keys for shared preferences
        private const val LAST_TAB_KEY = "TrackingListFragment.LastTab"
        /**
         * Both flags are read with a default of false from the private preferences file named
         * after this class. This class writes APP_UPDATED_KEY only to clear it, and it never
         * writes TAB_CONTROL_FLAG_KEY.
         */
        const val APP_UPDATED_KEY = "TrackingListFragment.app.updated"
        /**
         * When true, loadLastTab keeps the saved tab instead of jumping to a tab with unread
         * updates.
         */
        const val TAB_CONTROL_FLAG_KEY = "TrackingFragment.tab.control"

        /**
         * Accepts either 11 to 24 digits or exactly one uppercase letter followed by 19 digits.
         * matches() is used, so the whole ID must fit: H plus 19 digits passes, 25 digits fail.
         */
        private val ID_VALIDATOR = Pattern.compile("(\\d{11,24}|[A-Z]{1}\\d{19})")
        /**
         * Used with matches(), this accepts only strings made entirely of zeros, one or more of
         * them. validTrackingID checks it before ID_VALIDATOR, so all-zero IDs get their own
         * message.
         */
        private val ID_INVALIDATOR = Pattern.compile("(0)\\1*$")
    }

    // Interfaces
    interface Callbacks {
        /**
         * Called by ItemClickListener for rows outside the FROM_ME tab that were not clicked from
         * a footer.
         */
        fun onItemSelected(item: TrackingItem)
        fun onWillDeleteItem(items: List<TrackingItem>)
        /**
         * Raised by the resume-time loginListener on logout, and by preLogoutListener before
         * logout while the fragment is not resumed.
         */
        fun onLogout()
    }

    // Layout elements
    internal var swipeContainer: SwipeRefreshLayout? = null

    /**
     * Small indicator next to the search field. The text watcher highlights and enables it only
     * when the input holds exactly 19 digits, the case in which checkIDAndPerformSearch adds an H
     * prefix.
     */
    private var trackingLetter: CustomPasteEditText? = null
    /**
     * Search input. Its text watcher rewrites the text into groups of five separated by spaces, so
     * any code reading it must strip the spaces first.
     */
    private var search: CustomPasteEditText? = null

    /**
     * Opens the label overview, like the main FAB on the FROM_ME tab; setupPromoText shows it only
     * when the user is signed in.
     */
    private var promoFabPencil: FloatingActionButton? = null
    /**
     * The two add buttons on the empty-list panels. They are shrunk to zero while the FAB toolbar
     * is open and restored by closeFabToolbar.
     */
    private var promoFabAdd1: FloatingActionButton? = null
    private var promoFabAdd2: FloatingActionButton? = null

    /**
     * The three containers that switchToLayout toggles: the list together with its FAB area,
     * versus the search form.
     */
    private var fabLayout: View? = null
    private var searchLayout: View? = null
    private var listLayout: View? = null

    /**
     * Each tab is tagged in onViewCreated with ShipmentDirection.values()[i], so the tab positions
     * must line up with the enum order.
     */
    internal var tabLayout: TabLayout? = null

    // Instance variables
    private var directionFilter: ShipmentDirection? = null   // Active shipment tab
    /**
     * A new instance is registered on every onResume and removed in onPause, so it exists only
     * while the fragment is resumed.
     */
    private var loginListener: LoginListenerAdapter? = null
    /**
     * Registered in onActivityCreated and removed in onDestroyView, so it lives as long as the
     * view.
     */
    private var preLogoutListener: LoginListenerAdapter? = null
    private var swipeContainerListener: SwipeRefreshLayout.OnRefreshListener? = null  // Listener for all pull to refresh

    /**
     * Starts as an idle Task so onPause and performSearch can cancel it before any search has run;
     * each new search replaces it.
     */
    private var task: Task? = Task() // Task of the running tracking ID search

    // Adapter
    private var recyclerView: RecyclerView? = null
    /**
     * Created only when null in onActivityCreated and kept when the view is recreated. Most
     * methods dereference it with !! and assume it exists after that point.
     */
    internal var adapter: ShipmentListRecycler? = null

    /**
     * Host listener set through setCallbacks; while it is null, item-selection and logout events
     * are dropped.
     */
    internal var callbacks: Callbacks? = null

    fun setCallbacks(callbacks: Callbacks) {
        this.callbacks = callbacks
    }

    /**
     * Chooses the FAB action from directionFilter. FROM_ME gets the pencil icon, which opens the
     * label overview; every other tab gets the plus icon, which expands the FAB toolbar. With an
     * empty list the FAB is only hidden.
     */
    private fun checkAndDisplayFAB() {
        if (adapter!!.itemCount == 0) {
            // No items: hide the FAB
            val fabBtn = requireView().findViewById<FloatingActionButton>(R.id.fabBtn)
            fabBtn?.hide()
        } else {
            // Items exist: fade the FAB out, then show it with the action of the active tab
            requireView().findViewById<FloatingActionButton>(R.id.fabBtn)?.animate()?.alpha(0f)
                ?.translationY(50f)
            // The 250 ms delay lets the fade-out run before the icon and action are swapped.
            // Nothing is done when the view is gone by the time this runs.
            requireView().findViewById<FloatingActionButton>(R.id.fabBtn)?.postDelayed({
                if (view == null) return@postDelayed
                requireView().findViewById<FloatingActionButton>(R.id.fabBtn)?.show()
                if (directionFilter === ShipmentDirection.FROM_ME) {
                    requireView().findViewById<FloatingActionButton>(R.id.fabBtn)
                        ?.setImageResource(R.drawable.ic_pencil)
                    requireView().findViewById<FloatingActionButton>(R.id.fabBtn)
                        ?.setOnClickListener(fromMeFABActionClickListener)
                    // On FROM_ME, a missing activity or application, or a signed-out user, returns
                    // before the fade-in. The FAB then stays transparent and shifted down, even
                    // though its icon and action were already set.
                    if (activity == null || application == null) return@postDelayed
                    if (!application!!.loginService.isSignedIn) return@postDelayed
                } else {
                    requireView().findViewById<FloatingActionButton>(R.id.fabBtn)
                        ?.setOnClickListener(otherFABActionClickListener)
                    requireView().findViewById<FloatingActionButton>(R.id.fabBtn)
                        ?.setImageResource(R.drawable.ic_add)
                }
                // The fade-in reverses the alpha 0 and the downward shift applied before the delay
                // and in onActivityCreated.
                requireView().findViewById<FloatingActionButton>(R.id.fabBtn)?.animate()?.alpha(1f)
                    ?.translationY(0f)
            }, 250)
        }
    }

    /**
     * Shows the promo panel for the active tab only while the adapter is empty. Every panel is
     * hidden first, so a tab switch never leaves the previous one visible. Example: an empty TO_ME
     * tab shows promoOther when signed in and promoToMe when signed out. If directionFilter is
     * null, the container appears with no panel inside.
     */
    private fun checkAndDisplayPromotionScreen(view: View?) {
        if (view == null || application == null) return
        val promoMain = requireView().findViewById<FrameLayout>(
            R.id.promoScreenIncludePromoScreens
        )
        val promoFromMe = requireView().findViewById<LinearLayout>(R.id.promoScreenFromMe)
        val promoToMe = requireView().findViewById<LinearLayout>(R.id.promoScreenToMe)
        val promoOther = requireView().findViewById<LinearLayout>(R.id.promoScreenOther)
        promoMain.visibility = View.GONE
        promoFromMe.visibility = View.GONE
        promoToMe.visibility = View.GONE
        promoOther.visibility = View.GONE
        if (adapter != null && adapter!!.itemCount == 0) {
            if (directionFilter != null) {
                when (directionFilter) {
                    ShipmentDirection.FROM_ME -> promoFromMe.visibility = View.VISIBLE
                    ShipmentDirection.TO_ME, ShipmentDirection.UNKNOWN -> {
                        if (application!!.loginService.isSignedIn) promoOther.visibility =
                            View.VISIBLE else promoToMe.visibility = View.VISIBLE
                    }
                    else -> {
                    }
                }
            }
            promoMain.visibility = View.VISIBLE
            // The list's own pull-to-refresh is turned off while a promo panel is up; the promo
            // panels forward their pulls through setupPromoRefreshSwipeContainers.
            swipeContainer!!.isEnabled = false
        } else {
            swipeContainer!!.isEnabled = true
        }
    }

    /**
     * Stores the selected tab index in the private preferences file; this runs on every tab
     * selection and in onPause.
     */
    private fun saveLastTab() {
        Utils.nonNull(activity)
        activity!!.getSharedPreferences(TrackingListFragment::class.java.name, Activity.MODE_PRIVATE)
            .edit()
            .putInt(LAST_TAB_KEY, tabLayout!!.selectedTabPosition)
            .apply()
    }

    private fun readLastTab(): Int {
        Utils.nonNull(activity)
        val last =
            activity!!.getSharedPreferences(TrackingListFragment::class.java.name, Activity.MODE_PRIVATE)
                .getInt(LAST_TAB_KEY, DEFAULT_TAB)
        // Clamps the stored index so nothing above DEFAULT_TAB is used: a saved 2 yields 1, while
        // a saved 0 stays 0.
        return if (last > DEFAULT_TAB) DEFAULT_TAB else last
    }

    private fun shouldOpenLastActiveTab(): Boolean {
        Utils.nonNull(activity)
        return activity!!.getSharedPreferences(
            TrackingListFragment::class.java.name,
            Activity.MODE_PRIVATE
        )
            .getBoolean(TAB_CONTROL_FLAG_KEY, false)
    }

    private val isAppUpdated: Boolean
        get() {
            Utils.nonNull(activity)
            return activity!!.getSharedPreferences(
                TrackingListFragment::class.java.name,
                Activity.MODE_PRIVATE
            )
                .getBoolean(
                    APP_UPDATED_KEY,
                    false
                )
        }

    /**
     * Skips the write when no activity is attached. Once the flag is cleared, loadLastTab no
     * longer forces DEFAULT_TAB.
     */
    private fun removeAppUpdateFlag() {
        if (activity != null) {
            activity!!.getSharedPreferences(
                TrackingListFragment::class.java.name,
                Activity.MODE_PRIVATE
            )
                .edit()
                .putBoolean(APP_UPDATED_KEY, false)
                .apply()
        }
    }

    /**
     * Priority order: the app-updated flag forces DEFAULT_TAB; otherwise a tab with unread updates
     * wins unless TAB_CONTROL_FLAG_KEY is set; otherwise the saved tab is used. Example: not
     * updated, flag unset, saved tab 1, FROM_ME has updates, so tab 0 is chosen. With select false
     * only directionFilter changes, which onActivityCreated needs before updateListView. With
     * select true the tab is also selected.
     */
    private fun loadLastTab(select: Boolean) {
        // Run on launch and resume - set correct tab and possibly select it
        var setTabId = readLastTab()
        val updatedTabId = getUpdatedTabIndex()
        if (isAppUpdated) {
            setTabId = DEFAULT_TAB
        } else if (updatedTabId != -1 && !shouldOpenLastActiveTab()) setTabId = updatedTabId
        val tab = tabLayout!!.getTabAt(setTabId)
        if (tab != null) {
            val tag = tab.tag
            // The cast relies on the tags set in onViewCreated; a tab without a tag leaves
            // directionFilter unchanged.
            if (tag != null) directionFilter = tag as ShipmentDirection
            if (select) tab.select()
        }
    }

    /**
     * Collapses the FAB toolbar. With an empty list it also restores the promo add FABs that
     * promoAddFabClickListener shrank, and keeps the main FAB hidden.
     */
    private fun closeFabToolbar() {
        val fabToolbar = requireView().findViewById<FabToolbar>(R.id.fabToolbar)!!
        fabToolbar.contractFab()
        if (adapter!!.itemCount == 0) {
            promoFabAdd1!!.animate().scaleX(1f).scaleY(1f)
            promoFabAdd2!!.animate().scaleX(1f).scaleY(1f)
            val fabBtn = requireView().findViewById<FloatingActionButton>(R.id.fabBtn)
            fabBtn?.hide()
        }
    }

    /**
     * Only listLayout and searchLayout are handled; any other argument changes nothing. The FAB
     * area is hidden together with the list.
     */
    private fun switchToLayout(view: View?) {
        if (view === listLayout) {
            searchLayout!!.visibility = View.GONE
            listLayout!!.visibility = View.VISIBLE
            fabLayout!!.visibility = View.VISIBLE
        } else if (view === searchLayout) {
            searchLayout!!.visibility = View.VISIBLE
            listLayout!!.visibility = View.GONE
            fabLayout!!.visibility = View.GONE
        }
    }

    /**
     * Registers a listener for the view's whole lifetime, unlike loginListener, which exists only
     * while resumed; onDestroyView removes it.
     */
    private fun setupLoginListener() {
        Utils.nonNull(application)
        preLogoutListener = object : LoginListenerAdapter() {
            // Updates the promo text and buttons to the signed-out state whenever a view exists.
            override fun onLogout(manually: Boolean) {
                val view = view
                if (view != null) {
                    setupPromoText(view)
                }
            }

            override fun onPreLogout(manually: Boolean, loginTokens: LoginTokens) {
                // Forwarded only while the fragment still has a view and is not resumed; while
                // resumed, the resume listener forwards it.
                if (view == null || callbacks == null || isResumed) return
                callbacks!!.onLogout()
            }
        }
        application!!.loginService.addLoginListener(preLogoutListener!!)
    }

    /**
     * Maps unread updates to a tab index: FROM_ME updates give 0, otherwise TO_ME or UNKNOWN
     * updates give 1, otherwise -1 for no updates. FROM_ME is checked first, so updates on both
     * tabs still give 0.
     */
    private fun getUpdatedTabIndex(): Int {
        // Check if fromMe has any updates, if any update return Index 0
        val fromMe = trackingItemsStorageService.hasUpdatedItems(
            trackingItemsStorageService.getFilteredTrackingItems(ShipmentDirection.FROM_ME)
        )
        val toMe = trackingItemsStorageService.hasUpdatedItems(
            trackingItemsStorageService.getFilteredTrackingItems(ShipmentDirection.TO_ME)
        )
        val other = trackingItemsStorageService.hasUpdatedItems(
            trackingItemsStorageService.getFilteredTrackingItems(ShipmentDirection.UNKNOWN)
        )
        return when {
            fromMe -> {
                0
            }
            toMe || other -> {
                1
            }
            else -> {
                -1
            }
        }
    }

    /**
     * Switches the FROM_ME promo between signed-in text with the pencil FAB and signed-out text
     * with a login button. It runs on resume and after logout, and reattaches both login buttons'
     * listeners on each call.
     */
    private fun setupPromoText(view: View?) {
        Utils.nonNull(application)
        if (view != null) {
            val promoFromMeText = requireView().findViewById<TextView>(R.id.promoFromMeText)
            val fromMeLoginButton =
                requireView().findViewById<Button>(R.id.promoFromMeLoginButton)
            val promoToMeLoginButton = requireView().findViewById<Button>(R.id.promoToMeLoginButton)
            val pencilPromoBtn = requireView().findViewById<FloatingActionButton>(R.id.fabPencilPromoBtn)
            if (activity != null && application!!.loginService.isSignedIn) {
                promoFromMeText.setText(R.string.promo_text_from_me_signed_in)
                hide(fromMeLoginButton)
                pencilPromoBtn.show()
            } else {
                promoFromMeText.setText(R.string.promo_text_from_me_signed_out)
                show(fromMeLoginButton)
                pencilPromoBtn.hide()
            }
            fromMeLoginButton.setOnClickListener(loginButtonClickListener)
            promoToMeLoginButton.setOnClickListener(loginButtonClickListener)
        }
    }

    /**
     * Wires up the search field, its formatting watcher, and the buttons that open and submit the
     * search form.
     */
    private fun setupSearch() {
        search = requireView().findViewById<View>(R.id.searchTrackingId) as CustomPasteEditText?
        trackingLetter = requireView().findViewById<View>(R.id.newTrackingIdIndicator) as CustomPasteEditText?
        search!!.setPasteHandler { editText ->
            Utils.nonNull(activity)
            // After a paste, the soft keyboard is requested again for the field that received it.
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            false
        }
        // Key events other than key down are ignored; the listener returns false either way, so
        // default handling still runs.
        search!!.setOnEditorActionListener { v, actionId, event ->
            if (event != null && event.action != KeyEvent.ACTION_DOWN) return@setOnEditorActionListener false
            checkIDAndPerformSearch()
            false
        }
        search!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Keeps only digits and dots, so letters and the grouping spaces disappear: '12345
                // 6' becomes '123456'.
                val numericChars: String =
                    charSequence.toString().replace("[^\\d.]".toRegex(), "")
                // Exactly 19 digits means the ID will get an H prefix on submit, so the indicator
                // turns to the primary color and shows ' H '. Any other length greys it out and
                // shows '(H)'.
                val trackingLetterColor = if (numericChars.length == 19) R.color.primary else R.color.grey_light
                if (context != null) {
                    trackingLetter!!.setTextColor(
                        ContextCompat.getColor(context!!, trackingLetterColor)
                    )
                }
                trackingLetter!!.setText(if (numericChars.length == 19) " H " else "(H)")
                trackingLetter!!.isEnabled = numericChars.length == 19
                val sb = StringBuilder()
                // At most 24 characters are kept, matching the upper bound of ID_VALIDATOR;
                // further input is cut off.
                val length = if (numericChars.length <= 24) numericChars.length else 24
                for (j in 0 until length) {
                    if (j % 5 == 0 && j != 0) { // Group the digits in blocks of five
                        sb.append(" ")
                    }
                    sb.append(numericChars[j])
                }
                // Writing back only when the text differs stops the recursion: setText fires this
                // watcher again, but the second pass produces the same string and stops here.
                // Example: '123456789012' becomes '12345 67890 12', with the cursor at the end.
                if (charSequence.toString() != sb.toString()) {
                    search!!.setText(sb.toString())
                    search!!.setSelection(sb.length)
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        // Opening the search form first closes the FAB toolbar, then focuses the field and shows
        // the keyboard.
        requireView().findViewById<View>(R.id.btnInput).setOnClickListener {
            closeFabToolbar()
            switchToLayout(searchLayout)
            search!!.requestFocus()
            openKeyboard(search)
        }
        requireView().findViewById<View>(R.id.btnSearch).setOnClickListener { v ->
            checkIDAndPerformSearch()
        }
    }

    /**
     * Removes whitespace and the grouping spaces, normalises the ID and validates it. Only a valid
     * ID switches back to the list and starts a search; an invalid ID leaves the form open behind
     * validTrackingID's dialog. Returns true for invalid input and false once a search starts.
     */
    private fun checkIDAndPerformSearch(): Boolean {
        hideKeyboard()
        // Moving focus to the dummy view takes it off the search field once the keyboard is
        // hidden.
        requireView().findViewById<View>(R.id.dummy).requestFocus()
        val cleaned = search!!.text.toString().trim { it <= ' ' }.replace(" ", "")
        // Always prepend an H for 19-digit IDs
        var id = if (cleaned.length == 19) "H$cleaned" else cleaned
        // Drop the first two characters of IDs starting with 007
        if (id.startsWith("007")) id = id.substring(2)
        // Examples: 00712345678901 loses its first two characters and becomes the 12-digit
        // 712345678901, which passes. 1234567890123456789 becomes H1234567890123456789, which
        // matches the letter-plus-19-digits rule.
        if (!validTrackingID(id)) {
            return true
        }
        switchToLayout(listLayout)
        performSearch(id)
        return false
    }

    /**
     * Each access builds a new listener. This one expands the FAB toolbar and is the main FAB's
     * action on every tab except FROM_ME.
     */
    private val otherFABActionClickListener: View.OnClickListener
        get() = View.OnClickListener { requireView().findViewById<FabToolbar>(R.id.fabToolbar)!!.expandFab() }

    /**
     * The main FAB's action on the FROM_ME tab and the pencil promo FAB's action: pushes the label
     * overview screen.
     */
    private val fromMeFABActionClickListener: View.OnClickListener
        get() = View.OnClickListener {
            val labelOverviewFragment = LabelOverviewFragment()
            pushFragment(labelOverviewFragment)
        }

    /**
     * Shared by both promo login buttons; pushes the login screen.
     */
    private val loginButtonClickListener: View.OnClickListener
        get() = View.OnClickListener {
            val loginFragment = LoginFragment()
            pushFragment(loginFragment)
        }

    /**
     * Back first closes the search form and is consumed; only when the list is showing does it
     * fall through to the base handling.
     */
    override fun onBackPressed(): Boolean {
        if (searchLayout != null) {
            if (searchLayout!!.visibility == View.VISIBLE) {
                switchToLayout(listLayout)
                return true
            }
        }
        return super.onBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tracking_list, container, false)
    }

    /**
     * Runs after onViewCreated, so tabLayout and recyclerView already exist. loadLastTab(false)
     * must come before updateListView, which dereferences directionFilter. The adapter built here
     * replaces the empty placeholder set in onViewCreated, and it is built only if none exists
     * yet.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Utils.nonNull(application)
        Utils.nonNull(activity)

        // Set action bar title
        setTitle(getString(R.string.menu_title_tracking))
        setupLoginListener()
        updateTabBadges()
        loadLastTab(false)

        // Create an instance of our Adapter
        if (adapter == null) {
            adapter = ShipmentListRecycler(
                trackingItemsStorageService.getTrackingItems(), getOnItemClickListener(), activity
            )
        }
        recyclerView!!.adapter = adapter
        updateListView()

        checkAndDisplayPromotionScreen(view)

        // Leaves the FAB faded out and lowered, so checkAndDisplayFAB can fade it in later.
        requireView().findViewById<FloatingActionButton>(R.id.fabBtn)!!.animate().alpha(0f)
            .translationY(75f)
    }

    /**
     * Finds every view, tags the tabs and attaches the listeners. The adapter attached here is an
     * empty placeholder that onActivityCreated replaces.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabLayout = requireView().findViewById(R.id.tabFilter)
        for (i in 0 until tabLayout!!.tabCount) {
            val tab = tabLayout!!.getTabAt(i)
            if (tab != null) {
                val customView = tab.customView
                // Labels are taken by tab index, so the string array needs at least as many
                // entries as there are tabs.
                val tabLabels = resources.getStringArray(R.array.shipment_tab_labels)
                if (customView != null) {
                    (customView.findViewById<View>(R.id.tabText) as TextView).text = tabLabels[i]
                    (customView.findViewById<View>(R.id.tabBadgeCounter) as TextView).visibility = View.GONE
                    // Clicks on the custom container select the tab; long clicks go to the handler
                    // returned by onTabHoldListener.
                    customView.findViewById<ConstraintLayout>(R.id.tabContainer).setOnLongClickListener(onTabHoldListener(tab))
                    customView.findViewById<ConstraintLayout>(R.id.tabContainer).setOnClickListener(TabClickListener(tab))
                    // Tags are set only on tabs that have a custom view. loadLastTab, openTab and
                    // setShipmentFilterByActiveTab read this tag as the tab's direction.
                    tab.setTag(ShipmentDirection.values()[i])
                }
            }
        }
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // The filter is set first because the promo and FAB checks that follow read
            // directionFilter; then the tab is saved and any open FAB toolbar is collapsed.
            override fun onTabSelected(tab: TabLayout.Tab) {
                setShipmentFilterByActiveTab(tab)
                checkAndDisplayPromotionScreen(view)
                checkAndDisplayFAB()
                saveLastTab()
                closeFabToolbar()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Pull to refresh
        swipeContainer = requireView().findViewById(R.id.swipeRefreshTrackingList)
        // The same listener also serves the three promo refresh containers.
        swipeContainerListener =
            SwipeRefreshHandler(this)
        swipeContainer!!.setOnRefreshListener(swipeContainerListener)
        setupPromoRefreshSwipeContainers()

        // RecyclerView with custom adapter
        recyclerView = requireView().findViewById(R.id.shipmentList)
        recyclerView!!.layoutManager = LinearLayoutManager(application!!)
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.adapter =
            ShipmentListRecycler(ArrayList(), getOnItemClickListener(), activity)

        addSwipeToDeleteFunction()

        // If the device has a camera
        var hasCamera = false
        if (activity != null) {
            val pm = activity!!.packageManager
            // Either a back or a front camera enables the scan button; without one, the button
            // stays disabled.
            hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FRONT
            )
            val scanButton: Button = requireView().findViewById(R.id.btnScan)
            scanButton.isEnabled = hasCamera
            scanButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    trackClick("tracking/scan")
                    // The scanner is started from the parent fragment
                    if (parentFragment == null) return
                    // The scanner is started with QR_REQUEST_CODE, the code that onActivityResult
                    // here checks.
                    val intent = Intent(activity, CaptureActivity::class.java)
                    parentFragment!!.startActivityForResult(intent, QR_REQUEST_CODE)
                    closeFabToolbar()
                }
            })
        }
        // These layouts back switchToLayout, which the search and back handlers rely on.
        listLayout = requireView().findViewById(R.id.trackingListLayout)
        searchLayout = requireView().findViewById(R.id.trackingSearchLayout)
        fabLayout = requireView().findViewById(R.id.trackingFabLayout)
        // Starts with the toolbar-expanding action; checkAndDisplayFAB swaps it later according to
        // the tab.
        requireView().findViewById<FloatingActionButton>(R.id.fabBtn)
            .setOnClickListener(otherFABActionClickListener)

        // Promo sub FABs and their onclick actions
        promoFabPencil = requireView().findViewById(R.id.fabPencilPromoBtn)
        promoFabPencil!!.setOnClickListener(fromMeFABActionClickListener)
        promoFabAdd1 = requireView().findViewById(R.id.fabAddPromo1Btn)
        promoFabAdd1!!.setOnClickListener(promoAddFabClickListener)
        promoFabAdd2 = requireView().findViewById(R.id.fabAddPromo2Btn)
        promoFabAdd2!!.setOnClickListener(promoAddFabClickListener)

        // FabToolbar
        val fabToolbar = requireView().findViewById<FabToolbar>(R.id.fabToolbar)!!
        // Binds the toolbar to the main FAB before any expandFab or contractFab call.
        fabToolbar.setFab(requireView().findViewById(R.id.fabBtn))
        // Losing focus collapses the toolbar.
        requireView().findViewById<View>(R.id.fabToolbar)
            .setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    closeFabToolbar()
                }
            }
        requireView().findViewById<View>(R.id.btnCancelFabtoolbar)
            .setOnClickListener { v -> closeFabToolbar() }

        setupSearch()

        // Hide the FAB while the tracking list is still empty
        requireView().findViewById<FloatingActionButton>(R.id.fabBtn)?.hide()

        r.a.a.a.d(requireView().findViewById<TextView>(R.id.helpViewText))
    }

    /**
     * Selects the remembered tab, starts a background refresh, updates the promo text and the FAB,
     * and registers a new loginListener that onPause removes.
     */
    override fun onResume() {
        super.onResume()
        Utils.nonNull(application)
        loadLastTab(true)
        // The callback ignores the result.
        trackingService.updateTrackingItemsInBackground(activity, false, onResumeCallback)
        setupPromoText(view)

        // Display FAB if items exist
        checkAndDisplayFAB()
        loginListener = object : LoginListenerAdapter() {
            override fun onLogin() {
                checkAndDisplayFAB()
            }

            // Besides updating the FAB, forwards the logout to the host while resumed;
            // preLogoutListener covers the non-resumed case.
            override fun onLogout(manually: Boolean) {
                checkAndDisplayFAB()
                if (callbacks != null) callbacks!!.onLogout()
            }
        }
        application!!.loginService.addLoginListener(loginListener!!)
    }

    /**
     * saveLastTab runs first, while tabLayout is still present. Then the running search task is
     * cancelled, the field loses focus, the keyboard is hidden, and the loginListener added in
     * onResume is removed.
     */
    override fun onPause() {
        saveLastTab()
        Utils.nonNull(application)
        if (task != null) task!!.cancel()
        search!!.clearFocus()
        hideKeyboard()
        removeLoginListener()
        super.onPause()
    }

    /**
     * Removes only the view-scoped listener; loginListener was already removed in onPause.
     */
    override fun onDestroyView() {
        if (preLogoutListener != null) application?.loginService?.removeLoginListener(preLogoutListener!!)
        preLogoutListener = null
        super.onDestroyView()
    }

    /**
     * Clearing the app-updated flag here means the forced DEFAULT_TAB applies only until this
     * fragment is destroyed once.
     */
    override fun onDestroy() {
        removeAppUpdateFlag()
        super.onDestroy()
    }

    override fun onServiceUpdate(service: TrackingItemsStorageService) {
        // A list whose view is gone (replaced before it was resumed) has nothing to update
        if (view == null) return
        // Order of the refresh: adapter filter, tab badges, then promo panel and FAB, both of
        // which read the adapter's item count.
        updateListView()
        updateTabBadges()
        checkAndDisplayPromotionScreen(view)
        checkAndDisplayFAB()
    }

    private fun getOnItemClickListener(): OnShipmentClickListener {
        return ShipmentItemClickListener(this)
    }

    /**
     * Shrinks both promo add FABs to zero while the toolbar is expanded; closeFabToolbar scales
     * them back to full size.
     */
    private val promoAddFabClickListener: View.OnClickListener
        private get() = View.OnClickListener {
            promoFabAdd1!!.animate().scaleX(0f).scaleY(0f)
            promoFabAdd2!!.animate().scaleX(0f).scaleY(0f)
            requireView().findViewById<FabToolbar>(R.id.fabToolbar)!!.expandFab()
        }

    /**
     * Attaches the swipe handler. A swiped row is removed from the adapter at once, and the
     * deletion is then sent to trackingService.
     */
    private fun addSwipeToDeleteFunction() {
        val swipeHandler = swipeToDeleteCallback
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    private val swipeToDeleteCallback: SwipeToDeleteCallback
        /**
         * Needs a non-null context, so it works only while the fragment is attached;
         * addSwipeToDeleteFunction in onViewCreated is its only caller.
         */
        private get() = SwipeToDeleteCallbackImpl(this, context!!)

    private fun setupPromoRefreshSwipeContainers() {
        // Get promo swipe refresh containers
        val swipeContainerPromoFromMe = requireView().findViewById<SwipeRefreshLayout>(
            R.id.swipeRefreshPromoFromMe
        )
        val swipeContainerPromoToMe = requireView().findViewById<SwipeRefreshLayout>(
            R.id.swipeRefreshPromoToMe
        )
        val swipeContainerPromoOther = requireView().findViewById<SwipeRefreshLayout>(
            R.id.swipeRefreshPromoOther
        )

        // Use the same listener as the ordinary list refresh container
        val swipeContainerPromoListener = SwipeRefreshLayout.OnRefreshListener {
            // A pull on a promo panel shows the main list's spinner and runs the main refresh
            // listener, while the promo spinners stop at once.
            swipeContainer!!.isRefreshing = true
            swipeContainerListener!!.onRefresh()
            swipeContainerPromoFromMe.isRefreshing = false
            swipeContainerPromoToMe.isRefreshing = false
            swipeContainerPromoOther.isRefreshing = false
        }

        // Set listeners
        swipeContainerPromoFromMe.setOnRefreshListener(swipeContainerPromoListener)
        swipeContainerPromoToMe.setOnRefreshListener(swipeContainerPromoListener)
        swipeContainerPromoOther.setOnRefreshListener(swipeContainerPromoListener)
    }

    /**
     * markAll clears every badge. Otherwise only the items shown under the active tab are cleared,
     * which for tab 1 means TO_ME and UNKNOWN together.
     */
    internal fun markAllUpdatesAsRead(markAll: Boolean) {
        application!!.trackClickEvent("tracking/markasread")
        if (markAll) {
            trackingItemsStorageService.clearAllUpdateBadges()
        } else {
            trackingItemsStorageService.clearUpdateBadgeForItems(
                getDisplayedTrackingItems(directionFilter)
            )
        }
    }

    /**
     * deleteAll removes every stored item. Otherwise FROM_ME removes the FROM_ME items, and any
     * other filter removes TO_ME and UNKNOWN together, matching what tab 1 shows. The list is
     * copied into a new ArrayList before being passed on.
     */
    internal fun deleteAllShipments(deleteAll: Boolean) {
        application!!.trackClickEvent("tracking/edit")
        var itemsToDelete: List<TrackingItem>
        itemsToDelete = if (deleteAll) {
            trackingItemsStorageService.getTrackingItems()
        } else if (directionFilter == ShipmentDirection.FROM_ME) {
            trackingItemsStorageService.getFilteredTrackingItems(
                ShipmentDirection.FROM_ME
            )
        } else {
            trackingItemsStorageService.getFilteredTrackingItems(
                ShipmentDirection.TO_ME,
                ShipmentDirection.UNKNOWN
            )
        }
        trackingService.removeTrackingItems(
            activity, ArrayList(itemsToDelete), DeleteAllShipmentsCallback()
        )
    }

    /**
     * Requires that onResume has run, since loginListener is assigned only there.
     */
    private fun removeLoginListener() {
        application!!.loginService.removeLoginListener(loginListener!!)
    }

    /**
     * Looks for a stored item whose tracking ID or alternate tracking ID equals the query, and
     * stops with a dialog if one exists. Otherwise it cancels the previous search task and starts
     * a new one, whose result decides which tab opens.
     */
    private fun performSearch(trackingId: String?) {
        Utils.nonNull(activity)
        if (trackingId == null) {
            return
        }

        // Check, if this shipment already exists before using the network solution
        val itemsInList = trackingItemsStorageService.getTrackingItems()
        // Alternate tracking ids need to be included here
        for ((itemTrackingId, _, _, _, _, _, _, alternateTrackingId) in itemsInList) {
            if (trackingId == itemTrackingId || trackingId == alternateTrackingId) {
                val builder = androidx.appcompat.app.AlertDialog.Builder(activity!!)
                builder.setMessage("Die Sendungs-ID befindet sich bereits in deiner Liste!")
                builder.setCancelable(false)
                builder.setNeutralButton(R.string.button_ok, null)
                builder.show()
                return
            }
        }
        // Cancelling first keeps a single search running; task is replaced by the new one below.
        task!!.cancel()

        // Search for this shipment through the tracking service
        task = trackingService.getTrackingItemsInBackground(
            activity, trackingId, object : ResultOrErrorCallback<List<TrackingItem>, RestError<HermesValidationError>> {
                override fun onError(error: RestError<HermesValidationError>) {
                    // For API errors whose first code lies in 301..304, a placeholder item is
                    // stored and the UNKNOWN tab is opened. Every error is then shown as a hint
                    // dialog.
                    if (error.hasApiErrors()) {
                        val validationError = error.apiErrors?.firstOrNull()
                        val code = validationError?.code
                        if (code != null && (code in 301..304)) {
                            trackingItemsStorageService.addPlaceHolderTrackingItem(trackingId)
                            openTab(ShipmentDirection.UNKNOWN)
                        }
                    }
                    InfoDialog.handleApiErrorAsHint(activity, error)
                }

                override fun onResult(result: List<TrackingItem>?) {
                    var direction = directionFilter
                    // A null result and an empty result both store a placeholder and open tab 1
                    // through UNKNOWN, but only an empty list shows the no-items warning.
                    if (result == null || result.isEmpty()) {
                        trackingItemsStorageService.addPlaceHolderTrackingItem(trackingId)
                        if (result != null) {
                            @Suppress("UNUSED_EXPRESSION")
                            activity
                            val builder = androidx.appcompat.app.AlertDialog.Builder(activity!!)
                            builder.setMessage(getString(R.string.tracking_no_tracking_items_warning))
                            builder.setCancelable(false)
                            builder.setNeutralButton(R.string.button_ok, null)
                            builder.show()
                        }
                        direction = ShipmentDirection.UNKNOWN
                    } else {
                        // Items without a direction become UNKNOWN, and each item is marked read.
                        // direction ends up as the last item's direction: results FROM_ME then
                        // TO_ME open tab 1.
                        for (item in result) {
                            if (item?.shipmentDirection == null) {
                                item?.shipmentDirection = ShipmentDirection.UNKNOWN
                            }
                            item?.markUpdateAsRead()
                            direction = item?.shipmentDirection
                        }
                        trackingService.addOrUpdateTrackingItems(result)
                    }
                    openTab(direction!!)
                }
            })
    }

    /**
     * FROM_ME maps to tab 0, and TO_ME and UNKNOWN share tab 1; any other value falls back to 0.
     * directionFilter is set from the tab's tag before select(), so it is already current when the
     * tab listener runs.
     */
    private fun openTab(direction: ShipmentDirection) {
        val activeTab = when (direction) {
            ShipmentDirection.FROM_ME -> 0
            ShipmentDirection.TO_ME -> 1
            ShipmentDirection.UNKNOWN -> 1
            else -> 0
        }
        val tab = tabLayout!!.getTabAt(activeTab)
        if (tab != null) {
            val tag = tab.tag
            if (tag != null) directionFilter = tag as ShipmentDirection
            tab.select()
        }
    }

    /**
     * Shows a dialog and returns false first for all-zero IDs, then for IDs that do not match
     * ID_VALIDATOR. Because the zero check comes first, twelve zeros, which would pass the
     * digit-length rule, are still rejected.
     */
    private fun validTrackingID(sentTrackingId: String): Boolean {
        Utils.nonNull(activity)
        if (ID_INVALIDATOR.matcher(sentTrackingId).matches()) {
            val builder = androidx.appcompat.app.AlertDialog.Builder(activity!!)
            builder.setMessage("Die eingegebene Auftragsnummer/Sendungs-ID enhält nur Nullen.")
            builder.setCancelable(false)
            builder.setNeutralButton(R.string.button_ok, null)
            builder.show()
            return false
        } else if (!ID_VALIDATOR.matcher(sentTrackingId).matches()) {
            val builder = androidx.appcompat.app.AlertDialog.Builder(activity!!)
            builder.setMessage(
                "Die eingegebene Auftragsnummer/Sendungs-ID muss zwischen 11 und 24 Ziffern lang sein.\n\nNeue Sendungsnummern beginnen mit einem Großbuchstaben gefolgt von 19 Ziffern."
            )
            builder.setCancelable(false)
            builder.setNeutralButton(R.string.button_ok, null)
            builder.show()
            return false
        }
        return true
    }

    private fun onTabHoldListener(tab: TabLayout.Tab): View.OnLongClickListener {
        return de.dallera.app.fragments.tracking.TabHoldListener(this, tab)
    }

    /**
     * A tagged tab updates both directionFilter and the adapter. An untagged tab sets the adapter
     * to UNKNOWN but leaves directionFilter unchanged.
     */
    internal fun setShipmentFilterByActiveTab(tab: TabLayout.Tab?) {
        val filterTab = tab?.tag
        if (filterTab != null) {
            directionFilter = filterTab as ShipmentDirection
            adapter!!.directionFilter = directionFilter!!
        } else {
            adapter!!.directionFilter = ShipmentDirection.UNKNOWN
        }
    }

    /**
     * Throws if directionFilter is still null, so loadLastTab must have set it before this runs.
     */
    private fun updateListView() {
        adapter!!.directionFilter = directionFilter!!
    }

    /**
     * TO_ME and UNKNOWN are combined because both appear on tab 1. Any other direction returns a
     * copy of that direction's items, and a null direction throws.
     */
    private fun getDisplayedTrackingItems(direction: ShipmentDirection?): List<TrackingItem> {
        return if (direction == ShipmentDirection.TO_ME || direction == ShipmentDirection.UNKNOWN) trackingItemsStorageService.getFilteredTrackingItems(
            ShipmentDirection.TO_ME, ShipmentDirection.UNKNOWN
        ) else ArrayList(
            trackingItemsStorageService.getFilteredTrackingItems(direction!!)
        )
    }

    /**
     * Each badge counts the unread updates among its tab's displayed items: 1 gives '1 Update', 3
     * gives '3 Updates'. A count of zero, or a tab without a tag, hides the badge.
     */
    private fun updateTabBadges() {
        for (i in 0 until tabLayout!!.tabCount) {
            val tab = tabLayout!!.getTabAt(i)
            if (tab != null) {
                val customView = tab.customView
                val direction = tab.tag as ShipmentDirection?
                val updates = if (direction != null) trackingItemsStorageService.countOfUpdates(
                    getDisplayedTrackingItems(direction)
                ) else 0
                if (customView != null && updates > 0) {
                    (customView.findViewById<View>(R.id.tabBadgeCounter) as TextView).visibility =
                        View.VISIBLE
                    val hasMultipleUpdates = if (updates > 1) "s" else ""
                    (customView.findViewById<View>(R.id.tabBadgeCounter) as TextView).text =
                        updates.toString() + " Update" + hasMultipleUpdates
                    // Sets the tag again to the index-based direction, the same value
                    // onViewCreated assigned.
                    tab.setTag(ShipmentDirection.values()[i])
                } else if (customView != null) {
                    (customView.findViewById<View>(R.id.tabBadgeCounter) as TextView).visibility =
                        View.GONE
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        trackPage("tracking")
    }

    /**
     * Only QR_REQUEST_CODE with RESULT_OK is handled. The scanned text must be 14 or 20 characters
     * long; otherwise an unsupported-barcode dialog appears.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Utils.nonNull(activity)

        // Check result from qr scanner
        if (requestCode == QR_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val result = data!!.getStringExtra("result")
            if (result != null && (result.length == 14 || result.length == 20)) {
                trackPage("tracking/scan/success")
                // setText runs the search field's watcher, which regroups the displayed text. The
                // search itself uses the trimmed raw result, not the formatted field, and skips
                // the H and 007 handling in checkIDAndPerformSearch.
                search!!.setText(result)
                val trimmed = result.trim { it <= ' ' }
                if (validTrackingID(trimmed)) {
                    performSearch(trimmed)
                }
            } else {
                val builder = androidx.appcompat.app.AlertDialog.Builder(activity!!)
                builder.setMessage("Dieser Barcode wird nicht unterstützt.")
                builder.setCancelable(false)
                builder.setNeutralButton(R.string.button_ok, null)
                builder.show()
            }
        }
    }

    /**
     * Fetches bookable details for the shipment and the entered postal code. A null result is
     * ignored and an error is shown in a dialog. shipment.trackingId must be non-null.
     */
    override fun onPostalCodeEntered(shipment: TrackingItem, postalCode: String) {
        if (application != null) {
            application!!.edlService.getBookableDetails(
                activity,
                shipment.trackingId!!,
                postalCode,
                object : ResultOrErrorCallback<BookableDetails, RestError<HermesValidationError>> {
                    override fun onResult(result: BookableDetails?) {
                        if (result != null) {
                            // The entered postal code is copied into the result before it is
                            // passed to the next screen.
                            result.postalCode = postalCode
                            openEDLFragment(shipment, result)
                        }
                    }

                    override fun onError(error: RestError<HermesValidationError>) {
                        InfoDialog.handleApiError(activity, error)
                    }
                })
        }
    }

    /**
     * Passes both objects as serializable arguments under the keys trackingItem and edlDetails.
     */
    private fun openEDLFragment(shipment: TrackingItem, bookableDetails: BookableDetails?) {
        val args = Bundle()
        args.putSerializable("trackingItem", shipment)
        args.putSerializable("edlDetails", bookableDetails)
        val localFragment: Fragment = DesiredDeliveryFragment()
        localFragment.arguments = args
        pushFragment(localFragment)
    }

    private val onResumeCallback: Callback<Boolean>
        private get() = Callback { }

    /**
     * Deletion errors are shown to the user; a successful result needs no action here.
     */
    private inner class DeleteAllShipmentsCallback :
        ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {
        override fun onError(error: RestError<HermesValidationError>) {
            InfoDialog.handleApiError(activity, error)
        }

        override fun onResult(results: Boolean?) {}
    }

    /**
     * Forwards a row click to the host only when a host is set, the click did not come from a
     * footer, and the tab is not FROM_ME.
     */
    internal inner class ItemClickListener(
        private val parent: TrackingListFragment
    ) {
        fun onClick(
            shipmentFromList: TrackingItem,
            tabIndex: ShipmentDirection?,
            fromFooter: Boolean
        ) {
            if (callbacks != null && !fromFooter && tabIndex != ShipmentDirection.FROM_ME) {
                callbacks!!.onItemSelected(shipmentFromList)
            }
        }
    }

    /**
     * Selects its tab on click; attached to each tab's custom container.
     */
    internal class TabClickListener(private val tab: TabLayout.Tab) : View.OnClickListener {
        override fun onClick(v: View) {
            tab.select()
        }
    }

    /**
     * On a long press, an unselected tagged tab is opened first and the FAB toolbar then expands;
     * returning false leaves the event unconsumed.
     */
    internal inner class TabHoldListener(
        private val fragment: TrackingListFragment,
        private val tab: TabLayout.Tab
    ) :
        View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            if (!tab.isSelected && tab.tag != null) {
                openTab(tab.tag as ShipmentDirection)
            }
            fragment.requireView().findViewById<FabToolbar>(R.id.fabToolbar)!!.expandFab()
            return false
        }
    }

    internal inner class SwipeToDeleteCallbackImpl(
        private val fragment: TrackingListFragment,
        context: Context
    ) : SwipeToDeleteCallback(context) {
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // The row is removed from the adapter before the service call, so the list changes at
            // once; DeleteShipmentCallback puts the item back if the service reports an error.
            val deletedItem = fragment.adapter!!.removeItem(viewHolder.adapterPosition)
            trackingService.removeTrackingItems(
                activity, arrayListOf(deletedItem), DeleteShipmentCallback(deletedItem)
            )
        }
    }

    internal inner class DeleteShipmentCallback(private var deletedItem: TrackingItem) :
        ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {
        override fun onError(error: RestError<HermesValidationError>) {
            // Add item back to list
            adapter!!.addItem(deletedItem)
            InfoDialog.handleApiError(activity, error)
        }

        override fun onResult(result: Boolean?) {
            // Successfully deleted
        }
    }
}
