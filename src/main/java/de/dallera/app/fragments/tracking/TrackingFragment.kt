/*
 * Hosts the tracking screen as a list pane plus, when the inflated layout has a detail container,
 * a side-by-side detail pane; without that container, details are pushed as a separate screen. On
 * first creation it installs a TrackingListFragment and an EmptyFragment placeholder, and on
 * restore it only reattaches itself as callback to the restored list. Arguments may carry an item
 * id to open once, and a flag saved in instance state stops that from repeating after recreation.
 * List callbacks drive selecting, deleting and logout handling in the detail pane, while a
 * shared-preferences flag is set on selection and cleared on destroy.
 */
package de.dallera.app.fragments.tracking

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import de.dallera.app.R
import de.dallera.app.fragments.EmptyFragment
import de.dallera.app.fragments.TitleFragment
import de.dallera.app.models.TrackingItem
import de.dallera.app.services.DI
import de.dallera.app.services.TrackingItemsStorageService
import de.dallera.app.util.secureLog

class TrackingFragment : TitleFragment(), TrackingListFragment.Callbacks {

    companion object {
        val TAG: String = TrackingFragment::class.java.simpleName
        const val OPEN_TRACKING_DETAILS_EXTRA = "TrackingFragment.open.details"
        private const val ARGUMENTS_FINISHED_STATE = "TrackingFragment.arguments.finished"
    }

    private var listFragment: TrackingListFragment? = null
    private var hasDetails = false
    /**
     * Marks the id passed in arguments as handled; it is saved under ARGUMENTS_FINISHED_STATE
     * because arguments survive recreation and would otherwise reopen the same item each time the
     * view is created.
     */
    private var areArgumentsFinished = false

    private fun checkArgumentsForTrackingIDToOpen() {
        if (arguments != null && !areArgumentsFinished) {
            val id = arguments?.getString(OPEN_TRACKING_DETAILS_EXTRA)
            Log.d(TAG, "opened tracking fragment with command to open shipment")
            secureLog(TAG, "with id: $id")
            if (id != null) {
                showTrackingItemDetails(id)
            }
            // Set even when no id was present, so the arguments are inspected only once per
            // fragment lifetime.
            areArgumentsFinished = true
        }
    }

    private fun replaceDetailsWithEmptyFragment() {
        val emptyFragment = EmptyFragment()
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(requireView().findViewById<FrameLayout>(R.id.trackingDetailFragment).id, emptyFragment)
        transaction.commit()
    }

    private fun showTrackingItemDetails(id: String) {
        val storageService = DI.get(TrackingItemsStorageService::class.java)
        // An id missing from storage only logs a warning; nothing is opened and no placeholder is
        // shown.
        val trackingItem = storageService.findTrackingItemById(id)
        if (trackingItem != null) {
            onItemSelected(trackingItem)
        } else {
            Log.w(TAG, "shipment with not found in storage")
            secureLog(TAG, "with id: $id")
        }
    }

    /**
     * The if/else is an expression returning the editor of whichever branch ran, so the trailing
     * apply() persists that branch's value into the preferences file named after
     * TrackingListFragment.
     */
    private fun storeUpdateTabFlag(update: Boolean){
            activity?.let { activity ->
                if (update) {
                    activity.getSharedPreferences(TrackingListFragment::class.java.name, Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("TrackingFragment.tab.control", true)
                } else {
                    activity.getSharedPreferences(TrackingListFragment::class.java.name, Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("TrackingFragment.tab.control", false)
                }.apply()
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tracking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(getString(R.string.menu_title_tracking))

        // findViewById returns null when the layout lacks the detail container, so this decides
        // between two-pane and single-pane behaviour for every later callback.
        hasDetails = requireView().findViewById<FrameLayout>(R.id.trackingDetailFragment) != null
        if (savedInstanceState == null) {
            // Reuses a list instance already held by this fragment object instead of creating a
            // second one.
            listFragment = listFragment ?: TrackingListFragment()
            listFragment?.setCallbacks(this)
            listFragment?.let { fragment ->
                val transaction = childFragmentManager.beginTransaction()
                transaction.replace(
                    requireView().findViewById<FrameLayout>(R.id.trackingListFragment).id,
                    fragment
                )
                transaction.commit()
            }
            if (hasDetails) {
                val transaction = childFragmentManager.beginTransaction()
                transaction.replace(
                    requireView().findViewById<FrameLayout>(R.id.trackingDetailFragment).id,
                    EmptyFragment()
                )
                transaction.commit()
            }
        } else {
            // After restore the child manager re-adds the list fragment itself, but the callback
            // reference is not part of saved state, so it is set again on the restored instance.
            areArgumentsFinished = savedInstanceState.getBoolean(ARGUMENTS_FINISHED_STATE, areArgumentsFinished)
            val listFragment =
                childFragmentManager.findFragmentById(requireView().findViewById<FrameLayout>(R.id.trackingListFragment).id) as TrackingListFragment
            listFragment.setCallbacks(this)
        }
        // Runs last so the list and detail containers are already populated before onItemSelected
        // replaces or pushes a detail screen.
        checkArgumentsForTrackingIDToOpen()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(ARGUMENTS_FINISHED_STATE, areArgumentsFinished)
    }

    override fun onDestroy() {
        // Resets the tab-control flag to false when this fragment goes away.
        storeUpdateTabFlag(false)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards results to whatever fragment occupies the list container, so a child that
        // started an activity receives the result.
        super.onActivityResult(requestCode, resultCode, data)
        (childFragmentManager.findFragmentById(requireView().findViewById<FrameLayout>(R.id.trackingListFragment).id) as? Fragment)?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Gives the TitleFragment in the list container the first chance to handle back; if none is
     * there, the default handling decides.
     */
    override fun onBackPressed(): Boolean {
        val detailFragment = childFragmentManager.findFragmentById(
            requireView().findViewById<FrameLayout>(R.id.trackingListFragment).id
        ) as? TitleFragment
        return detailFragment?.onBackPressed() ?: super.onBackPressed()
    }

    override fun onItemSelected(trackingItem: TrackingItem) {
        Log.d(TAG, "open shipment details")
        storeUpdateTabFlag(true)
        // In two-pane mode the detail container is replaced in place; otherwise the detail screen
        // is pushed on top via pushFragment.
        val detailFragment = TrackingDetailFragment.instance(trackingItem)
        if (hasDetails) {
            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(
                requireView().findViewById<FrameLayout>(R.id.trackingDetailFragment).id,
                detailFragment
            )
            transaction.commit()
        } else {
            pushFragment(detailFragment)
        }
    }

    /**
     * Called before items are removed: if the visible detail shows one of them, it is told
     * onDelete and the pane falls back to the empty placeholder.
     */
    override fun onWillDeleteItem(trackingItems: List<TrackingItem>) {
        if (hasDetails) {
            (childFragmentManager.findFragmentById(requireView().findViewById<FrameLayout>(R.id.trackingDetailFragment).id) as? TrackingDetailFragment)?.let { detailFragment ->
                for (item in trackingItems) {
                    if (detailFragment.displaysItem(item)) {
                        detailFragment.onDelete()
                        replaceDetailsWithEmptyFragment()
                    }
                }
            }
        }
    }

    /**
     * Only the two-pane detail is notified and cleared here; in single-pane mode no detail
     * fragment sits in this container, so nothing happens.
     */
    override fun onLogout() {
        if (hasDetails) {
            (childFragmentManager.findFragmentById(requireView().findViewById<FrameLayout>(R.id.trackingDetailFragment).id) as? TrackingDetailFragment)?.let { detailFragment ->
                detailFragment.onLogout()
                replaceDetailsWithEmptyFragment()
            }
        }
    }
}
