/*
 * Adapts a list of tracking items to a RecyclerView in which shipment rows sit at odd positions
 * and divider rows at even ones. Each row's view type is the layout resource id from Layout, which
 * onCreateViewHolder compares to pick a holder and which SwipeToDeleteCallback checks to keep
 * dividers from being swiped. Shipments are either handed in directly or reloaded from
 * TrackingItemsStorageService, looked up through DI, whenever setDirectionFilter is called.
 * removeItem and addItem share lastRemovedIndex so that a removed shipment can be reinserted where
 * it was.
 */
package de.dallera.app.adapters.tracking;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;
import de.dallera.app.adapters.tracking.interfaces.OnShipmentClickListener;
import de.dallera.app.adapters.tracking.viewholder.DividerViewHolder;
import de.dallera.app.adapters.tracking.viewholder.ShipmentViewHolder;
import de.dallera.app.models.ShipmentDirection;
import de.dallera.app.models.TrackingItem;
import de.dallera.app.services.DI;
import de.dallera.app.services.TrackingItemsStorageService;

import java.util.ArrayList;
import java.util.List;

public final class ShipmentListRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private ShipmentDirection directionFilter;
    private final OnShipmentClickListener listener;
    private List<TrackingItem> shipments;
    /**
     * Index in shipments of the last removeItem call; it stays -1 until something is removed,
     * which makes addItem append.
     */
    private int lastRemovedIndex = -1;

    /**
     * Row kinds with their layout resources; the layout id also serves as the RecyclerView view
     * type.
     */
    public enum Layout {
        SHIPMENT(R.layout.list_item_shipment_overview),
        DIVIDER(R.layout.list_item_shipment_divider);
        
        private final int layoutId;

        private Layout(int layoutId) {
            this.layoutId = layoutId;
        }

        public final int getLayoutId() {
            return this.layoutId;
        }
    }

    public ShipmentListRecycler(List<TrackingItem> shipments, OnShipmentClickListener listener) {
        this(shipments, listener, null);
    }

    /**
     * The direction filter starts as UNKNOWN, but the given list is shown as it is; the storage is
     * read only once setDirectionFilter runs.
     */
    public ShipmentListRecycler(List<TrackingItem> shipments, OnShipmentClickListener listener, Activity activity) {
        this.shipments = shipments;
        this.listener = listener;
        this.activity = activity;
        this.directionFilter = ShipmentDirection.UNKNOWN;
    }

    public final List<TrackingItem> getShipments() {
        return this.shipments;
    }

    public final OnShipmentClickListener getListener() {
        return this.listener;
    }

    /**
     * The RecyclerView is not notified here, so the new list appears only after a notify call made
     * elsewhere.
     */
    public final void setShipments(List<TrackingItem> list) {
        this.shipments = list;
    }

    public final Activity getActivity() {
        return this.activity;
    }

    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    public final ShipmentDirection getDirectionFilter() {
        return this.directionFilter;
    }

    public final void setDirectionFilter(ShipmentDirection value) {
        this.directionFilter = value;
        showShipmentsByFilter();
    }

    private final void showShipmentsByFilter() {
        TrackingItemsStorageService trackingItemsStorage = DI.INSTANCE.get(TrackingItemsStorageService.class);
        // TO_ME and UNKNOWN both show the items of those two directions together; any other
        // direction shows only its own items, copied into a new ArrayList.
        this.shipments = (this.directionFilter == ShipmentDirection.TO_ME || this.directionFilter == ShipmentDirection.UNKNOWN) ? trackingItemsStorage.getFilteredTrackingItems(ShipmentDirection.TO_ME, ShipmentDirection.UNKNOWN) : new ArrayList<>(trackingItemsStorage.getFilteredTrackingItems(this.directionFilter));
        notifyDataSetChanged();
    }

    // Every shipment is surrounded by dividers: divider, shipment, divider, ...
    @Override
    public int getItemCount() {
        if (this.shipments.size() == 0) {
            return this.shipments.size();
        }
        // Example: 3 shipments give 7 rows, and positions 1, 3 and 5 hold shipments 0, 1 and 2. An
        // empty list gives 0 rows rather than a lone divider.
        return (this.shipments.size() * 2) + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position % 2 == 0) {
            return Layout.DIVIDER.getLayoutId();
        }
        return Layout.SHIPMENT.getLayoutId();
    }

    private final View viewForHolder(ViewGroup parent, Layout layout) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(layout.getLayoutId(), parent, false);
        return inflate;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the divider layout id gets a ShipmentViewHolder, which also
        // receives the activity; that is null when the two-argument constructor was used.
        return viewType == Layout.DIVIDER.getLayoutId() ? new DividerViewHolder(viewForHolder(parent, Layout.DIVIDER)) : new ShipmentViewHolder(viewForHolder(parent, Layout.SHIPMENT), this.activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Maps an odd position back to a list index, e.g. position 5 gives (5-1)/2 = 2; divider
        // holders ignore the value.
        int shipmentPosition = (position - 1) / 2;
        if (holder instanceof ShipmentViewHolder) {
            ((ShipmentViewHolder) holder).bind(this.shipments.get(shipmentPosition), position, this.listener);
        }
    }

    public final TrackingItem getItem(int position) {
        // Uses the same mapping as onBindViewHolder; an even position such as 2 truncates to index
        // 0 and returns the shipment just above it.
        return this.shipments.get((position - 1) / 2);
    }

    /**
     * Takes the shipment of the row at position out of the list and returns it. Its index is
     * remembered, so addItem can put it back at the same place.
     */
    public final TrackingItem removeItem(int position) {
        int index = (position - 1) / 2;
        // Copies the list first, so a list handed in by a caller is not changed by the removal.
        // Example: position 3 removes index 1.
        this.shipments = new ArrayList<>(this.shipments);
        TrackingItem removed = this.shipments.remove(index);
        this.lastRemovedIndex = index;
        notifyDataSetChanged();
        return removed;
    }

    /**
     * Puts a shipment back at the index of the last removal, or at the end when that index is no
     * longer in the list.
     */
    public final void addItem(TrackingItem item) {
        // Copies before inserting, as removeItem does. lastRemovedIndex is not reset afterwards,
        // so a second addItem reuses the same index.
        this.shipments = new ArrayList<>(this.shipments);
        // Example: removing index 4 from 5 items leaves 4, so index 4 equals the size and the item
        // goes back at the end; if the list has meanwhile shrunk to 2 items, it is appended at
        // index 2.
        int index = (this.lastRemovedIndex >= 0 && this.lastRemovedIndex <= this.shipments.size()) ? this.lastRemovedIndex : this.shipments.size();
        this.shipments.add(index, item);
        notifyDataSetChanged();
    }
}
