/*
 * Handles pull-to-refresh on the tracking list. It asks the tracking service to update items in
 * the background, then reapplies the shipment filter of the selected tab once that finishes.
 */
package de.dallera.app.fragments.tracking

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import de.dallera.app.models.ShipmentDirection
import de.dallera.app.services.Callback

class SwipeRefreshHandler(private val fragment: TrackingListFragment) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        fragment.trackingService.updateTrackingItemsInBackground(fragment.activity, true, object : Callback<Boolean> {
            override fun accept(result: Boolean?) {
                val activeTab = fragment.tabLayout!!.getTabAt(fragment.tabLayout!!.getSelectedTabPosition())
                // If no tab exists at the selected position, the filter falls back to
                // ShipmentDirection.UNKNOWN.
                if (activeTab == null) {
                    fragment.adapter!!.setDirectionFilter(ShipmentDirection.UNKNOWN)
                } else {
                    fragment.setShipmentFilterByActiveTab(activeTab)
                }
            }
        })
        // The refresh indicator is switched off right after the update is started, not inside the
        // callback.
        fragment.swipeContainer!!.setRefreshing(false)
    }

}
