/*
 * Shows the user's parcel labels in a swipeable list with undo, pull-to-refresh and an empty state
 * holding a video web view plus create and FAQ buttons. onViewCreated wires the views and the undo
 * bar, and onActivityCreated attaches the adapter. Each onResume registers a local broadcast
 * receiver, schedules the status update work and reloads labels through ParcelLabelService;
 * onPause cancels the load, unregisters, cancels the work and pauses videos. Loaded lists go from
 * the service callback into setParcelLabels, which fills the adapter and then picks the list or
 * the empty container by row count. Dismissed rows are deleted in the backend and the adapter and
 * handed to the undo bar, whose onUndo adds them back and reloads.
 */
package de.dallera.app.fragments.parcellabel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.ScrollView

import androidx.fragment.app.DialogFragment
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import de.dallera.app.HermesApplication
import de.dallera.app.ParcelLabelStatusUpdateService
import de.dallera.app.R
import de.dallera.app.adapters.ParcelLabelListAdapter
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.fragments.parcellabel.steps.DeliveryTypeFragment
import de.dallera.app.models.Utils
import de.dallera.app.models.parcel.ParcelLabel
import de.dallera.app.services.Callback
import de.dallera.app.services.DI
import de.dallera.app.services.ParcelLabelService
import de.dallera.app.services.TrackingService
import de.dallera.app.tasks.Task
import de.dallera.app.util.DateUtil
import de.dallera.app.util.Extra
import de.dallera.app.util.hide
import de.dallera.app.util.show
import de.dallera.app.widgets.SwipeDismissListViewTouchListener
import de.dallera.app.widgets.UndoBarController

/**
 * Serves as the click listener for its own list and as the undo listener for the undo bar it
 * creates; the host activity receives selections through Callbacks.
 */
class LabelListFragment : TitleFragment(),
    AdapterView.OnItemClickListener,
    UndoBarController.UndoListener<ParcelLabel> {

    companion object {
        /**
         * Log tag taken from the class's simple name.
         */
        private val TAG: String = LabelListFragment::class.java.simpleName
    }

    //region Fields
    private var callbacks: Callbacks? = null

    /**
     * Found in onViewCreated; the many `!!` uses on it require that call to have run.
     */
    private var parcelLabelsListView: ListView? = null
    /**
     * Created in onActivityCreated and starts empty; it is filled only by the loads that follow.
     */
    private var adapter: ParcelLabelListAdapter? = null
    /**
     * Handle of the most recent load, so loadParcelLabels and onPause can cancel it before a new
     * load starts or the fragment pauses.
     */
    private var task: Task? = null
    /**
     * Becomes true once the arguments have been acted on in onResume. It is saved under
     * "CalledOnce", so a recreated fragment does not open the label or the dialog a second time.
     */
    private var calledOnce = false

    /**
     * Created in setupAndRestoreUndoBar; onSaveInstanceState and restoreInstanceState rely on it
     * being non-null.
     */
    private var undoBarController: UndoBarController<ParcelLabel>? = null

    /**
     * A new receiver is built in each registerBroadcastReceiver call and unregistered in
     * removeBroadcastReceiver.
     */
    private var parcelServiceUpdateReceiver: BroadcastReceiver? = null
    private var isParcelLabelStatusServiceRunning = false
    /**
     * Set once the video page has finished or failed to load. While it is false, each
     * initializeVideoWebView call sets up the web view again and reloads the URL.
     */
    internal var webViewInitialized = false
    private var swipeContainer: SwipeRefreshLayout? = null
    private var swipeContainerListener: SwipeRefreshLayout.OnRefreshListener? = null
    private var videoWebView: WebView? = null
    //endregion

    private val onRefreshListener: SwipeRefreshLayout.OnRefreshListener
        get() = object : SwipeRefreshLayout.OnRefreshListener {

            // Cancels any tracking update in progress and starts a forced one. Its callback
            // reloads labels only while the fragment is resumed, so a late result after onPause
            // leaves the list alone.
            private fun reloadPreparedLabels() {
                DI.get(TrackingService::class.java).cancelUpdateInBackground()
                DI.get(TrackingService::class.java).updateTrackingItemsInBackground(activity, true, Callback<Boolean> { if (isResumed) loadParcelLabels() })
            }

            /**
             * Schedules the next parcel label service execution and cancels any running execution.
             */
            private fun reloadRedemptionDates() {

                // With no activity attached, nothing is cancelled or scheduled.
                val context = activity
                context?.apply {
                    ParcelLabelStatusUpdateService.cancelWork(this)

                    // The second argument is a delay in milliseconds, as the 5-second call in
                    // registerBroadcastReceiver shows, so the status update runs almost at once.
                    ParcelLabelStatusUpdateService.enqueueWork(this, 1L)
                }
            }

            override fun onRefresh() {
                reloadPreparedLabels()
                reloadRedemptionDates()

                // The spinner is cleared at once because both reloads run in the background and
                // report back on their own.
                swipeContainer!!.isRefreshing = false
            }
        }

    //region Lifecycle
    private fun initializeVideoWebView() {
        // The local shadows the field. Once the web view is initialized it is null, so all setup
        // and loading below is skipped.
        val videoWebView = if (webViewInitialized)
            null
        else
            videoWebView
        if (videoWebView != null) {
            val webSettings = videoWebView.settings
            webSettings.javaScriptEnabled = true
            videoWebView.webChromeClient = object : WebChromeClient() {}
            videoWebView.webViewClient = object : WebViewClient() {

                // On the first finished load the web view is made visible and faded in. The empty
                // container's scroll position is saved before the change and restored after it, so
                // the view keeps its place.
                override fun onPageFinished(webView: WebView, url: String) {
                    if (!webViewInitialized) {
                        // If emptyContainer is not a ScrollView, the web view's visibility is left
                        // unchanged and only the flag is set.
                        val scrollView = requireView().findViewById<View>(R.id.emptyContainer) as? ScrollView
                        if (scrollView != null) {
                            val tmpYpos = scrollView.scrollY
                            videoWebView.visibility = View.VISIBLE
                            videoWebView.animate().alpha(1.0f).start()
                            scrollView.scrollY = tmpYpos
                        }
                        webViewInitialized = true
                    }
                }

                // A load error hides the web view and marks it initialized, so later calls do not
                // retry the load.
                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                    view.visibility = View.GONE
                    webViewInitialized = true
                }

                // Returning false keeps every navigation inside this WebView.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return false
                }
            }

            // The video URL comes from the remote configuration; if any link in that chain is
            // null, nothing is loaded.
            val application = application
            if (application != null) {
                val remoteConfigService = application.remoteConfigService
                if (remoteConfigService != null) {
                    val config = remoteConfigService.remoteConfiguration
                    if (config != null) {
                        val videoUrl = config.youtubeLinkParcelLabel
                        if (videoUrl != null) {
                            videoWebView.loadUrl(videoUrl)
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens DeliveryTypeFragment as a dialog on the child fragment manager; both create buttons
     * call this.
     */
    private fun onCreate() {
        val fragment = DeliveryTypeFragment()
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog)
        fragment.show(childFragmentManager, null)
    }

    /**
     * Opens the FAQ page in whatever app handles ACTION_VIEW.
     */
    private fun onFaq() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.parcelshipping.example/faq")))
    }
    //endregion

    private fun registerBroadcastReceiver() {
        // Both the receiver and the scheduled work need a context; without one, neither is set up.
        val context = context
        if (context != null) {
            // Any broadcast with this action reloads the labels, so the list reflects each status
            // update the service announces.
            parcelServiceUpdateReceiver = object : BroadcastReceiver() {
                @Override
                override fun onReceive(context: Context, intent: Intent) {
                    Log.d(TAG, "Broadcast received")
                    Log.d("ParcelTest", "Broadcast received")
                    loadParcelLabels()
                }
            }
            if (parcelServiceUpdateReceiver != null) {
                LocalBroadcastManager.getInstance(context)
                    .registerReceiver(parcelServiceUpdateReceiver!!, IntentFilter("de.dallera.app.PARCEL_SERVICE_UPDATED"))
            }

            // Schedule the work in 5 seconds
            val secondsUntilExecution: Double = 5.0
            // The first status update after resuming is scheduled five seconds out; a
            // pull-to-refresh cancels it and schedules one with a 1 ms delay.
            ParcelLabelStatusUpdateService.enqueueWork(context, DateUtil.secondsToMillis(secondsUntilExecution))
        }
    }

    /**
     * Undoes registerBroadcastReceiver and also cancels pending status work, so no update runs
     * while the fragment is paused.
     */
    private fun removeBroadcastReceiver() {
        val context = context
        if (context != null) {
            if (parcelServiceUpdateReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(parcelServiceUpdateReceiver!!)
            }
            ParcelLabelStatusUpdateService.cancelWork(context)
        }
    }

    /**
     * Called only from setupAndRestoreUndoBar after the controller is created, which the `!!`
     * below needs.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null)
            return
        undoBarController!!.onRestoreInstanceState(savedInstanceState)
        // A bundle without the key yields false.
        calledOnce = savedInstanceState.getBoolean("CalledOnce")
    }

    //region Business Logic

    private fun setParcelLabels(list: List<ParcelLabel>?) {
        // The progress indicator is hidden on the first result, even when the load failed.
        val container = requireView().findViewById<ProgressBar>(R.id.startContainer)
        container!!.visibility = View.GONE
        adapter!!.setParcelLabels(list)
        // A null list means the load failed. The adapter still receives null, and the dialog
        // appears only while an activity is attached.
        if (list == null && activity != null) {
            AlertDialog.Builder(activity!!)
                .setMessage("Paketscheine können nicht geladen werden. Das dürfte nie passieren")
                .setNeutralButton(R.string.button_ok, null).show()
        }
        updateContainerVisibility()
    }
    //endregion

    fun setCallbacks(callbacks: Callbacks) {
        this.callbacks = callbacks
    }

    private fun setupAndRestoreUndoBar(savedInstanceState: Bundle?) {
        // The undo bar attaches to mainContainer, so this must run once the view exists, as it
        // does from onViewCreated.
        val parent = Utils.nonNull<View>(view).findViewById<View>(R.id.mainContainer) as FrameLayout
        undoBarController = UndoBarController(parent, this)
        restoreInstanceState(savedInstanceState)
    }

    private fun stopParcelLabelStatusService() {
        Utils.nonNull(activity)
        Log.d(TAG, "Stop parcel label service")
        isParcelLabelStatusServiceRunning = false
        // Stops the status update service as a started service. The WorkManager-style work is
        // cancelled separately in removeBroadcastReceiver.
        activity!!.stopService(Intent(activity, ParcelLabelStatusUpdateService::class.java))
    }

    /**
     * Runs a JavaScript snippet in the loaded page that pauses every video element. It needs
     * videoWebView, which is set in onViewCreated.
     */
    private fun stopRunningVideos() {
        // Pause any videos still playing in the web view
        videoWebView!!.loadUrl("javascript:" +
            "var v=document.getElementsByTagName('video'),i;for(i=0;i<v.length;i++)v[i].pause()")
    }

    internal fun updateContainerVisibility() {
        // With 4 rows the list is shown and the empty container hidden. With 0 to 3 rows, or no
        // list view, the empty container is shown and the video is set up.
        if (parcelLabelsListView?.count  ?: 0 > 3) {
            requireView().findViewById<View>(R.id.emptyContainer)?.let { hide(it) }
            requireView().findViewById<View>(R.id.listContainer)?.let { show(it) }
        } else {
            requireView().findViewById<View>(R.id.emptyContainer)?.let { show(it) }
            requireView().findViewById<View>(R.id.listContainer)?.let { hide(it) }
            initializeVideoWebView()
        }
    }

    /**
     * Called from onActivityCreated, onResume, the broadcast receiver and the refresh callback;
     * each call cancels the previous load, and the result goes to setParcelLabels.
     */
    fun loadParcelLabels() {
        if (task != null) {
            task!!.cancel()
        }
        task = DI.get(ParcelLabelService::class.java).loadParcelLabels(Callback { list -> setParcelLabels(list) })
    }

    //region Events
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Utils.nonNull(activity)


        val mutableList = mutableListOf<ParcelLabel>()
        // Runs after onViewCreated, so parcelLabelsListView is already set when the adapter is
        // attached.
        val adapter = ParcelLabelListAdapter(activity!!, mutableList)
        this.adapter = adapter
        parcelLabelsListView!!.adapter = adapter

        // onResume loads again soon after, and that load cancels this one through the shared task
        // field.
        loadParcelLabels()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_parcel_labels_list, container, false)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // A row that is not a ParcelLabel yields null, which is still passed to the host.
        val item = parcelLabelsListView?.adapter?.getItem(position) as? ParcelLabel
        callbacks?.onItemSelected(item)
    }

    /**
     * Cancels the pending load first so its result cannot update the list after the receiver and
     * the service are stopped.
     */
    override fun onPause() {
        if (task != null) {
            task!!.cancel()
        }
        removeBroadcastReceiver()
        stopRunningVideos()
        stopParcelLabelStatusService()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Arguments are handled only on the first resume; calledOnce blocks later resumes and,
        // after restoring state, a recreated fragment.
        if (arguments != null && !calledOnce) {
            // A missing key and an explicit -1 both lead to the delivery type dialog instead of a
            // specific label.
            val parcelLabelId = arguments?.getInt(Extra.parcelLabelId.name, -1) ?: -1

            if (parcelLabelId != -1) {
                val application = application as HermesApplication
                application.parcelLabelService.loadParcelLabel(
                    parcelLabelId,
                    object : Callback<ParcelLabel> {
                        override fun accept(label: ParcelLabel?) {
                            callbacks?.onItemSelected(label)
                        }
                    }
                )
                // The flag is set before the label arrives, so a pause in between does not request
                // it again.
                calledOnce = true
            } else {
                calledOnce = true
                // Posting the work to the current thread's looper shows the dialog after onResume
                // returns, not during it; the dialog receives the same arguments.
                Handler().post(object : Runnable {
                    override fun run() {
                        val fragment = DeliveryTypeFragment()
                        fragment.setArguments(arguments)
                        fragment.show(childFragmentManager, null)
                    }
                })
            }
        }

        // Every resume re-registers the receiver and reloads; onPause undoes the registration.
        registerBroadcastReceiver()
        loadParcelLabels()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        undoBarController!!.onSaveInstanceState(outState)
        // Stored with the undo bar state and read back in restoreInstanceState.
        outState.putBoolean("CalledOnce", calledOnce)
    }

    override fun onUndo(token: UndoBarController.UndoData<ParcelLabel>) {
        val parcelLabels = token.data
        val positions = token.itemPositions
        if (parcelLabels != null && positions != null) {
            // Restores labels from last to first. Each add triggers a full reload into the
            // adapter, so undoing 3 labels makes 3 adds and 3 reloads.
            var i = parcelLabels.size - 1
            while (i >= 0) {
                DI.get(ParcelLabelService::class.java).addOrUpdateParcelLabels(listOf(parcelLabels[i]),
                    Callback<Boolean> { DI.get(ParcelLabelService::class.java).loadParcelLabels(Callback<List<ParcelLabel>> { list -> adapter!!.setParcelLabels(list) }) })
                i--
            }

            val view = view

            if (view != null) {
                // Visibility is updated right away, before the reloads arrive, and only while the
                // fragment has a view.
                updateContainerVisibility()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The undo bar must exist before anything can save or restore its state.
        setupAndRestoreUndoBar(savedInstanceState)
        super.onViewCreated(view, savedInstanceState)
        setTitle(getString(R.string.fragment_title_parcel_list))

        // Both containers stay hidden until the first load result decides which one to show
        // through updateContainerVisibility.
        requireView().findViewById<View>(R.id.emptyContainer)!!.visibility = View.GONE
        requireView().findViewById<View>(R.id.listContainer)!!.visibility = View.GONE

        parcelLabelsListView = requireView().findViewById<View>(R.id.parcelLabels) as ListView?
        parcelLabelsListView!!.onItemClickListener = this

        val touchListener = SwipeDismissListViewTouchListener(parcelLabelsListView!!,
            object : SwipeDismissListViewTouchListener.DismissCallbacks {
                override fun canDismiss(position: Int): Boolean {
                    // No row can be dismissed before the adapter exists.
                    return if (adapter != null) {
                        adapter!!.canDismissRow(position)
                    } else {
                        false
                    }
                }

                override fun onDismiss(listView: ListView, reverseSortedPositions: IntArray) {

                    Utils.nonNull(activity)

                    // The host's selection is cleared before any row is removed.
                    callbacks?.onItemSelected(null)

                    // Builds parallel arrays of labels and their positions. For
                    // reverseSortedPositions [5, 2], data is [label at 5, label at 2] and
                    // positions is [5, 2].
                    val data = arrayOfNulls<ParcelLabel>(reverseSortedPositions.size)
                    val positions = IntArray(reverseSortedPositions.size)
                    var i = 0
                    val len = reverseSortedPositions.size
                    var parcelLabel: ParcelLabel? = null
                    while (i < len) {
                        val position = reverseSortedPositions[i]
                        parcelLabel = adapter!!.getItem(position)
                        if (parcelLabel != null) {
                            data[i] = parcelLabel
                            positions[i] = position
                        } else {
                            // If any position has no label, the whole dismissal is abandoned with
                            // nothing deleted.
                            return
                        }
                        i++
                    }

                    // After the loop every dismissed label is in data, and all of them are
                    // checked and deleted here.
                    if (parcelLabel != null) {
                        // A paid label that is not yet redeemed cannot be deleted. The adapter is
                        // left unchanged, so the rows stay.
                        if (data.any { it!!.isPaid && !it.isRedeemed }) {
                            // A single paid, unredeemed label blocks the deletion of every label
                            // dismissed with it.
                            AlertDialog.Builder(activity!!).setTitle("Bezahlter Paketschein").setMessage("Löschen erst nach Abgabe im PaketShop möglich.").setPositiveButton(R.string.button_ok, null).show()
                        } else {
                            // Delete in backend
                            val parcelLabelService = DI.get(ParcelLabelService::class.java)
                            // Each label is deleted in the backend separately. The view is updated
                            // below without waiting for these callbacks, which only report
                            // failures.
                            for (label in data) parcelLabelService.deleteParcelLabel(label!!, Callback<Boolean> { result ->
                                if (!result!!) {
                                    AlertDialog.Builder(activity!!)
                                        .setMessage("Paketschein konnte nicht gelöscht werden. Dies darf nicht passieren.")
                                        .setNeutralButton(R.string.button_ok, null).show()
                                }
                            })

                            // Delete in view
                            if (adapter != null)
                                // Rows are removed from the adapter directly rather than through a
                                // reload.
                                for (label in data) adapter!!.removeParcelLabel(label!!)
                            // Removing rows can drop the count to 3 or fewer, which switches to
                            // the empty container.
                            updateContainerVisibility()
                            if (undoBarController != null)
                                // The undo data carries the removed labels and their positions
                                // back to onUndo.
                                undoBarController!!.showUndoBar("Gelöscht", UndoBarController.UndoData<ParcelLabel>(data, positions))
                        }
                    }
                }
            })
        // The same listener handles touches for swipe dismissal and, through its scroll listener,
        // reacts to scrolling.
        parcelLabelsListView!!.setOnTouchListener(touchListener)
        parcelLabelsListView!!.setOnScrollListener(touchListener.makeScrollListener())

        // The list and the empty container each have their own create button, and both open the
        // delivery type dialog.
        requireView().findViewById<View>(R.id.listContainer).findViewById<Button>(R.id.create).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onCreate()
            }
        })
        requireView().findViewById<View>(R.id.emptyContainer).findViewById<Button>(R.id.create).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onCreate()
            }
        })

        requireView().findViewById<View>(R.id.emptyContainer).findViewById<Button>(R.id.faq).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onFaq()
            }
        })
        // Kept for initializeVideoWebView and stopRunningVideos.
        videoWebView = requireView().findViewById<View>(R.id.video) as WebView?

        swipeContainer = requireView().findViewById<View>(R.id.swipeRefreshLabelsList) as SwipeRefreshLayout?
        swipeContainerListener = onRefreshListener
        // The onRefreshListener getter builds a new object on each access, so it is read once and
        // stored.
        swipeContainer!!.setOnRefreshListener(swipeContainerListener)

        trackPage("paketschein")
    }
    //endregion

    interface Callbacks {
        /**
         * Receives null when a dismissal starts or when a clicked row holds no ParcelLabel.
         */
        fun onItemSelected(label: ParcelLabel?)
    }

}
