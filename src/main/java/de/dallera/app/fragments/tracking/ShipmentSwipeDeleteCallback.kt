/*
 * Deletes a shipment when its row is swiped away in the fragment's list. The item at the swiped
 * position is taken from the fragment's adapter and passed to the tracking service's removal call.
 * The adapter is then told the row was removed on success, or changed on failure.
 */
package de.dallera.app.fragments.tracking

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import de.dallera.app.adapters.tracking.interfaces.SwipeToDeleteCallback
import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.nextgeneration.RestError
import de.dallera.app.util.InfoDialog

internal class ShipmentSwipeDeleteCallback(private val fragment: TrackingListFragment, context: Context) : SwipeToDeleteCallback(context) {
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The position is read when the swipe completes, and a null adapter makes the !! throw.
        val item = fragment.adapter!!.getItem(viewHolder.getAdapterPosition())
        fragment.trackingService.removeTrackingItems(fragment.activity, listOf(item), object : ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {
            override fun onResult(result: Boolean?) {
                // The position is read again here, from the same view holder, when the removal
                // result arrives.
                fragment.adapter!!.notifyItemRemoved(viewHolder.getAdapterPosition())
            }

            override fun onError(error: RestError<HermesValidationError>) {
                // On failure the API error is shown, and the swiped row is restored in the adapter.
                InfoDialog.handleApiError(fragment.activity, error)
                fragment.adapter!!.notifyItemChanged(viewHolder.getAdapterPosition())
            }
        })
    }
}
