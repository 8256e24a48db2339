/*
 * Shows a parcel label list and, when the layout has a detail container, a detail pane beside it,
 * and routes label selections between the two. LabelListFragment reports selections through
 * onItemSelected. Complete labels get a LabelDetailFragment, either placed in the pane or pushed
 * onto the navigation stack, while incomplete ones open DeliveryTypeFragment as a dialog. Two
 * local broadcasts let other screens reload the list or select a label; their receivers are
 * created in onViewCreated, registered in onResume and unregistered in onPause, so they rely on
 * onViewCreated having run first. On a fresh start the fragment's arguments are handed to the list
 * once, and an advertising conversion id is stored and, with consent, sent with Volley.
 */
package de.dallera.app.fragments.parcellabel

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import de.dallera.app.R
import de.dallera.app.fragments.EmptyFragment
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.fragments.parcellabel.steps.DeliveryTypeFragment
import de.dallera.app.models.Utils
import de.dallera.app.models.parcel.ParcelLabel
import de.dallera.app.usercentrics.ConsentService

class LabelOverviewFragment : TitleFragment(), LabelListFragment.Callbacks {
    // MARK: Object compaion

    companion object {
        /* Local broadcast manager ids */

        const val RELOAD_PARCEL_LIST_TAG: String = "ParcelLabels.reload.list"
        /**
         * Broadcasts with this action carry a ParcelLabel under PARCEL_LABEL_TO_SELECT_KEY; the
         * select receiver ignores them when that extra is missing.
         */
        const val SELECT_PARCEL_TAG: String = "ParcelLabels.select.label"


        /* Other storage keys */

        const val PARCEL_LABEL_TO_SELECT_KEY: String = "ParcelLabel.label.to.select"
        /**
         * Bundle key that keeps alreadyPassedOnce across recreation, so the arguments are not
         * handed to a new list a second time.
         */
        const val ARGUMENT_PASSED = "ArgumentsPassed"
        /**
         * Serves both as the argument key read by saveAdvertisingId and as the key it writes in
         * the AditionTracking preferences.
         */
        const val EXTRA_ADVERTISING_CONVERSION_ID = "ParcelLabel.start.label.process"
        const val STORAGE_KEY_ADITION_TRACKING: String = "AditionTracking"




        /** Sends a parcel label reload local broadcast.
         * @param activity Activity required for the local broadcast manager
         */
        fun sendParcelLabelReloadBroadcast(activity: Activity) {
            val reloadIntent = Intent(RELOAD_PARCEL_LIST_TAG)

            // Delivery goes only to receivers registered with the same LocalBroadcastManager,
            // which here means instances of this fragment between onResume and onPause.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(reloadIntent)
        }

        /** Sends a select parcel label local broadcast.
         * @param activity Activity required for the local broadcast manager
         * @param parcelLabel the parcel label which should be selected
         */
        fun sendSelectParcelLabelBroadcast(activity: Activity, parcelLabel: ParcelLabel?) {
            val reloadIntent = Intent(SELECT_PARCEL_TAG).apply {
                // A null label still sends the broadcast, but the receiver reads the extra with a
                // null check, so nothing is selected or reloaded.
                putExtra(PARCEL_LABEL_TO_SELECT_KEY, parcelLabel)
            }

            LocalBroadcastManager.getInstance(activity).sendBroadcast(reloadIntent)
        }

    }


    // MARK: Properties
    private var reloadListReceiver: BroadcastReceiver? = null
    private var selectLabelReceiver: BroadcastReceiver? = null

    /**
     * Set in onViewCreated from whether the inflated layout contains the detail frame, which
     * decides between the two-pane and single-pane paths.
     */
    private var hasDetails: Boolean = false
    /**
     * Guards the one-time hand-off of arguments and the advertising id handling in onViewCreated.
     */
    private var alreadyPassedOnce = false

    // MARK: Overrides
    override fun onItemSelected(parcelLabel: ParcelLabel?) {
        // A null selection only clears the detail pane in the two-pane layout; in the single-pane
        // layout nothing is on screen to remove.
        if (parcelLabel == null) {
            // Nothing selected -> remove detail view again
            if (hasDetails) {
                val transaction = childFragmentManager.let {
                    it.beginTransaction()
                            .replace(requireView().findViewById<FrameLayout>(R.id.parcelLabelsDetailFragment).id,
                                    EmptyFragment())
                }

                transaction.commit()
            }

            // There's nothing to do
            return
        }


        // Show either the incomplete label fragment or the detail fragment

        val parcelLabelDetail = when (parcelLabel.isComplete) {
            // Only complete labels get a detail fragment; incomplete ones map to null and are
            // routed to the delivery dialog further down.
            true -> LabelDetailFragment.instance(parcelLabel.id)
            else -> null
        }

        // Note, there isn't actually much determining, whether a tablet is used or not

        when (hasDetails) {
            // In the two-pane layout an incomplete label first blanks the pane with EmptyFragment,
            // so no stale detail stays visible behind the dialog.
            true -> {
                // Either show an empty fragment or the detail fragment in the detail container

                val fragment: Fragment = parcelLabelDetail ?: EmptyFragment()

                // Replace old detail fragment

                val trs = childFragmentManager.beginTransaction().
                replace(requireView().findViewById<FrameLayout>(R.id.parcelLabelsDetailFragment).id, fragment)
                trs.commit()

                // Empty fragment means we have to open the new delivery fragment after all

                if (fragment !is LabelDetailFragment)
                    openIncompleteParcelLabel(parcelLabel)
            }

            else -> {
                // In the single-pane layout there is no pane to update, so it either pushes the
                // detail screen or opens the dialog.
                when (parcelLabelDetail) {
                    // Just push the detail fragment onto the navigation stack
                    // Otherwise there should initiate the delivery label creation
                    null -> openIncompleteParcelLabel(parcelLabel)

                    else -> pushFragment(parcelLabelDetail)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? =
            inflater.inflate(R.layout.fragment_parcel_labels, container, false)

    override fun onPause() {
        super.onPause()

        Utils.nonNull(activity)
        // Both receivers are non-null here only because onViewCreated builds them before the first
        // onResume; this pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(reloadListReceiver!!)
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(selectLabelReceiver!!)
    }

    override fun onResume() {
        super.onResume()

        Utils.nonNull(activity)
        val reloadFilter = IntentFilter().also { it.addAction(RELOAD_PARCEL_LIST_TAG) }
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(reloadListReceiver!!, reloadFilter)

        val selectFilter = IntentFilter().also { it.addAction(SELECT_PARCEL_TAG) }
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(selectLabelReceiver!!, selectFilter)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so the flag is in the same bundle that restoreInstanceState reads
        // back in onViewCreated.
        outState.putBoolean(ARGUMENT_PASSED, alreadyPassedOnce)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must run before the savedInstanceState branch below, which reads alreadyPassedOnce.
        restoreInstanceState(savedInstanceState)
        super.onViewCreated(view, savedInstanceState)
        hasDetails = requireView().findViewById<FrameLayout>(R.id.parcelLabelsDetailFragment) != null
        // Creates the receiver objects that onResume later registers.
        setupBroadcastReceiver()

        // A null bundle means a fresh start, so the child fragments are created; otherwise the
        // FragmentManager has already restored them.
        when (savedInstanceState) {
            // Setup default views
            null -> {
                val listFragment = LabelListFragment()

                // Handle arguments (only allow it once, then it's shared with the subfragments)

                if (!alreadyPassedOnce) {
                    // The list receives the same Bundle object, so anything in it, including the
                    // advertising id, is visible to the list.
                    listFragment.arguments = arguments // just pass all arguments
                    alreadyPassedOnce = true
                    // Runs once per fresh start, guarded by the flag, so the id is not stored or
                    // sent again.
                    saveAdvertisingId()
                }

                listFragment.setCallbacks(this)
                val fragmentTransaction = childFragmentManager.beginTransaction().
                replace(requireView().findViewById<FrameLayout>(R.id.parcelLabelsListFragment).id, listFragment)
                fragmentTransaction.commit()

                // Push the empty fragment into the detail fragment, if the corresponding frame exists
                if (hasDetails) {
                    val detailTransaction = childFragmentManager.beginTransaction().
                    replace(requireView().findViewById<FrameLayout>(R.id.parcelLabelsDetailFragment).id, EmptyFragment())
                    detailTransaction.commit()
                }
            }

            else -> {
                // After recreation the restored list must have this fragment set as its callbacks
                // again, or its selections would not reach onItemSelected.
                val fragment =
                        childFragmentManager.findFragmentById(requireView().findViewById<FrameLayout>(R.id.parcelLabelsListFragment).id) as LabelListFragment
                fragment.setCallbacks(this)
            }
        }
    }

    // MARK: Methods
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        // With no bundle the flag keeps its false default; a bundle without the key also yields
        // false.
        savedInstanceState?.let { alreadyPassedOnce = it.getBoolean(ARGUMENT_PASSED) }
    }

    private fun saveAdvertisingId() {
        // A missing argument gives null, which is stored as well; in SharedPreferences, putString
        // with null removes the key.
        val id = arguments?.getString(EXTRA_ADVERTISING_CONVERSION_ID)

        context?.let {
            // Save the id to the storage
            it.getSharedPreferences(STORAGE_KEY_ADITION_TRACKING, Context.MODE_PRIVATE)?.let { sp ->
                with (sp.edit()){
                    putString(EXTRA_ADVERTISING_CONVERSION_ID, id)
                    apply()
                }
            }

            // Send request, if everything accepted
            if (application?.usercentricsUtil?.serviceEnabled(ConsentService.adition) == true) {
                if (id != null) {
                    // A new queue is created for each call and stopped in both listeners, so it
                    // serves exactly this one request.
                    val queue = Volley.newRequestQueue(it)
                    // Hint: This is currently optimistic since API result for the request is not evaluated !!
                    var url = "https://ad1.adfarm1.adition.com/track?tid=YOUR_TRACKING_ID&sid=YOUR_SITE_ID&type=js&autaclids="
                    // The id is appended to the query string as is, without encoding.
                    url += id
                    val stringRequest = StringRequest(url,
                            Response.Listener<String> { response ->
                                System.out.print(response)
                                queue.stop()
                            },
                            Response.ErrorListener { error ->
                                System.out.print(error)
                                queue.stop()
                            })
                    queue.add(stringRequest)
                }
            }
        }

    }

    private fun setupBroadcastReceiver() {
        setupReloadReceiver()
        setupSelectReceiver()
    }

    private fun setupReloadReceiver() {
        reloadListReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // A reload broadcast needs no extras; any non-null intent triggers a list reload.
                if (intent != null)
                    reloadParcelList()
            }
        }
    }

    private fun setupSelectReceiver() {
        selectLabelReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent != null) {
                    // The list is reloaded before the selection, so the list fragment can fetch
                    // the label that is being shown.
                    intent.getParcelableExtra<ParcelLabel?>(PARCEL_LABEL_TO_SELECT_KEY)?.let {
                        reloadParcelList()
                        onItemSelected(it)
                    }
                }
            }
        }
    }

    private fun openIncompleteParcelLabel(parcelLabel: ParcelLabel) {
        val fragment = childFragmentManager.run {
            findFragmentById(requireView().findViewById<FrameLayout>(R.id.parcelLabelsListFragment).id)
                    as? LabelListFragment
        }

        fragment?.let {
            // The tracking key depends on the label's fields, for example jobNo set and
            // auctionNumber null gives vorbereitete_csv, jobNo set with an auctionNumber gives
            // vorbereitete_ebay, and jobNo null gives vorbereitete_normal.
            val key = when {
                parcelLabel.jobNo != null ->
                    when (parcelLabel.auctionNumber) {
                        null -> "vorbereitete_csv"
                        else -> "vorbereitete_ebay"
                    }

                else -> "vorbereitete_normal"
            }

            trackPage(key)
            val dialog = DeliveryTypeFragment.instance(parcelLabel.id)
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog)
            // The dialog is attached to the list fragment's child manager; if no LabelListFragment
            // is in the list frame, no page is tracked and no dialog is shown.
            dialog.show(it.childFragmentManager, null)
        }
    }

    /**
     * Called by both receivers and usable from outside; it does nothing when the list frame does
     * not hold a LabelListFragment.
     */
    fun reloadParcelList() {
        val fragment = childFragmentManager.findFragmentById(
                requireView().findViewById<FrameLayout>(R.id.parcelLabelsListFragment)
                        .id) as? LabelListFragment
        fragment?.loadParcelLabels()
    }
}
