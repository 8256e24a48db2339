/*
 * Adapter that lays out a shipment's detail screen as one list. Fixed rows for base, delivery and
 * state info, separated by dividers, come first; then one row per status history entry; then a
 * spacer, a divider and a delete button. The row count and the positions of the trailing rows are
 * recomputed from the TrackingItem's history size on every call. View types are the layout
 * resource ids held by Layout: onCreateViewHolder maps them back to holder classes, and
 * onBindViewHolder feeds those holders the TrackingItem or a single ShipmentStatus.
 */
package de.dallera.app.adapters.tracking;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;
import de.dallera.app.adapters.tracking.interfaces.OnShipmentDetailActionListener;
import de.dallera.app.adapters.tracking.viewholder.BaseInfoViewHolder;
import de.dallera.app.adapters.tracking.viewholder.DeleteViewHolder;
import de.dallera.app.adapters.tracking.viewholder.DeliveryInfoViewHolder;
import de.dallera.app.adapters.tracking.viewholder.DividerViewHolder;
import de.dallera.app.adapters.tracking.viewholder.HistoryInfoViewHolder;
import de.dallera.app.adapters.tracking.viewholder.StateInfoViewHolder;
import de.dallera.app.models.TrackingItem;
import de.dallera.app.models.gson.shipments.Shipment;
import de.dallera.app.models.gson.shipments.ShipmentStatus;

import java.util.List;

public final class ShipmentDetailRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
   public static final ShipmentDetailRecycler.Companion Companion = new ShipmentDetailRecycler.Companion();
   /**
    * Nine rows surround the history: six before it (positions 0 to 5) and three after it.
    */
   private static final int numberOfStaticItems = 9;
   private static final int positionOfBaseInfo = 1;
   private static final int positionOfDeliveryInfo = 3;
   private static final int positionOfFirstDivider = 0;
   private static final int positionOfFirstHistoryEntry = 6;
   private static final int positionOfSecondDivider = 2;
   private static final int positionOfStateInfo = 5;
   private static final int positionOfThirdDivider = 4;
   private Activity activity;
   private OnShipmentDetailActionListener listener;
   private int positionOfDeleteButton;
   private int positionOfFourthDivider;
   private int positionOfLastHistorySpace;
   /**
    * Must not be null, because getHistorySize and onBindViewHolder call getShipment on it without
    * a check.
    */
   private TrackingItem shipment;

   public ShipmentDetailRecycler(TrackingItem shipment, OnShipmentDetailActionListener listener, Activity activity) {
      super();
      this.shipment = shipment;
      this.listener = listener;
      this.activity = activity;
   }

   // An empty or missing history still takes one row
   private final int getHistorySize() {
      List<ShipmentStatus> statusHistory = null;

      int historySize;
      // A null Shipment and a null or empty status list both fall through to 1; otherwise the
      // list's size is used, so three statuses give 3.
      label13: {
         Shipment currentShipment = this.shipment.getShipment();
         if (currentShipment != null) {
            statusHistory = currentShipment.getStatusHistory();
         }

         if (statusHistory != null) {
            boolean isEmpty;
            if (statusHistory.isEmpty()) {
               isEmpty = true;
            } else {
               isEmpty = false;
            }

            if (!isEmpty) {
               historySize = statusHistory.size();
               break label13;
            }
         }

         historySize = 1;
      }

      return historySize;
   }

   /**
    * Inflates with attachToRoot false, so parent supplies the layout params while RecyclerView
    * itself attaches the view.
    */
   private final View viewForHolder(ViewGroup parent, ShipmentDetailRecycler.Layout layout) {
      View view = LayoutInflater.from(parent.getContext()).inflate(layout.getLayoutId(), parent, false);
      return view;
   }

   public final Activity getActivity() {
      return this.activity;
   }

   @Override
   public int getItemCount() {
      // The result moves with the history size, and every tail-position getter and getItemViewType
      // derive from it; for example, two statuses give 11 rows.
      return this.getHistorySize() + 9;
   }

   // Rows 0 to 5 are fixed, history entries follow; the last three rows are spacer, divider and delete button
   @Override
   public int getItemViewType(int position) {
      ShipmentDetailRecycler.Layout layout;
      // Because getHistorySize is at least 1, the tail positions are never below 7 and cannot
      // collide with the fixed rows 0 to 5. With one history entry the count is 10: position 6 is
      // history, 7 spacer, 8 divider, 9 delete.
      if (position != 0) {
         if (position == 1) {
            layout = ShipmentDetailRecycler.Layout.BASE_INFO;
         } else if (position == 2) {
            layout = ShipmentDetailRecycler.Layout.DIVIDER;
         } else if (position == 3) {
            layout = ShipmentDetailRecycler.Layout.DELIVERY_INFO;
         } else if (position == 4) {
            layout = ShipmentDetailRecycler.Layout.DIVIDER;
         } else if (position == 5) {
            layout = ShipmentDetailRecycler.Layout.STATE_INFO;
         } else if (position == this.getPositionOfFourthDivider()) {
            layout = ShipmentDetailRecycler.Layout.DIVIDER;
         } else if (position == this.getPositionOfLastHistorySpace()) {
            layout = ShipmentDetailRecycler.Layout.SPACER;
         } else if (position == this.getPositionOfDeleteButton()) {
            layout = ShipmentDetailRecycler.Layout.DELETE_SHIPMENT;
         } else {
            layout = ShipmentDetailRecycler.Layout.HISTORY_ENTRY;
         }
      } else {
         layout = ShipmentDetailRecycler.Layout.DIVIDER;
      }

      // The layout resource id doubles as the view type, and onCreateViewHolder compares against
      // it to choose holder and layout.
      return layout.getLayoutId();
   }

   public final OnShipmentDetailActionListener getListener() {
      return this.listener;
   }

   /**
    * Tail positions count back from the end. With two statuses the count is 11, so delete is 10,
    * the fourth divider 9 and the spacer 8.
    */
   private final int getPositionOfDeleteButton() {
      return this.getItemCount() - 1;
   }

   private final int getPositionOfFourthDivider() {
      return this.getItemCount() - 2;
   }

   private final int getPositionOfLastHistorySpace() {
      return this.getItemCount() - 3;
   }

   public final TrackingItem getShipment() {
      return this.shipment;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // Holders are dispatched by class. Only history rows use the position, to find their status.
      // Divider and spacer holders are not bound at all.
      if (holder instanceof BaseInfoViewHolder) {
         ((BaseInfoViewHolder)holder).bind(this.shipment);
      } else if (holder instanceof DeliveryInfoViewHolder) {
         ((DeliveryInfoViewHolder)holder).bind(this.shipment);
      } else if (holder instanceof StateInfoViewHolder) {
         ((StateInfoViewHolder)holder).bind(this.shipment);
      } else if (holder instanceof HistoryInfoViewHolder) {
         HistoryInfoViewHolder historyHolder = (HistoryInfoViewHolder)holder;
         Shipment currentShipment = this.shipment.getShipment();
         ShipmentStatus status = null;
         if (currentShipment != null) {
            List<ShipmentStatus> statusHistory = currentShipment.getStatusHistory();
            if (statusHistory != null && !statusHistory.isEmpty()) {
               // History rows start at position 6, so position 7 reads the second status. With an
               // empty or missing list, the single history row is bound with null.
               status = statusHistory.get(position - 6);
            }
         }

         historyHolder.bind(status);
      } else if (holder instanceof DeleteViewHolder) {
         ((DeleteViewHolder)holder).bind();
      }

   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      Layout layout = ShipmentDetailRecycler.Layout.BASE_INFO;
      RecyclerView.ViewHolder holder;
      // BASE_INFO and DELIVERY_INFO holders get both the listener and the activity,
      // DELETE_SHIPMENT gets only the listener. SPACER and any unmatched type both become a
      // DividerViewHolder; the unmatched case is inflated with the DIVIDER layout.
      if (viewType == layout.getLayoutId()) {
         holder = new BaseInfoViewHolder(this.viewForHolder(parent, layout), this.listener, this.activity);
      } else {
         layout = ShipmentDetailRecycler.Layout.DELIVERY_INFO;
         if (viewType == layout.getLayoutId()) {
            holder = new DeliveryInfoViewHolder(this.viewForHolder(parent, layout), this.listener, this.activity);
         } else {
            layout = ShipmentDetailRecycler.Layout.STATE_INFO;
            if (viewType == layout.getLayoutId()) {
               holder = new StateInfoViewHolder(this.viewForHolder(parent, layout));
            } else {
               layout = ShipmentDetailRecycler.Layout.HISTORY_ENTRY;
               if (viewType == layout.getLayoutId()) {
                  holder = new HistoryInfoViewHolder(this.viewForHolder(parent, layout));
               } else {
                  layout = ShipmentDetailRecycler.Layout.DELETE_SHIPMENT;
                  if (viewType == layout.getLayoutId()) {
                     holder = new DeleteViewHolder(this.viewForHolder(parent, layout), this.listener);
                  } else {
                     layout = ShipmentDetailRecycler.Layout.SPACER;
                     if (viewType == layout.getLayoutId()) {
                        holder = new DividerViewHolder(this.viewForHolder(parent, layout));
                     } else {
                        holder = new DividerViewHolder(this.viewForHolder(parent, ShipmentDetailRecycler.Layout.DIVIDER));
                     }
                  }
               }
            }
         }
      }

      return holder;
   }

   /**
    * Holders already created keep the activity they were constructed with; only holders created
    * afterwards see the new one.
    */
   public final void setActivity(Activity activity) {
      this.activity = activity;
   }

   /**
    * As with the activity, only holders created after this call receive the new listener.
    */
   public final void setListener(OnShipmentDetailActionListener listener) {
      this.listener = listener;
   }

   /**
    * Replaces the item without notifying the adapter, so the displayed rows and row count stay as
    * they were until the adapter is refreshed.
    */
   public final void setShipment(TrackingItem shipment) {
      this.shipment = shipment;
   }

   /**
    * notifyDataSetChanged makes RecyclerView query the count and types again, so a changed history
    * size moves the spacer, divider and delete rows.
    */
   public final void updateShipment(TrackingItem shipment) {
      this.shipment = shipment;
      this.notifyDataSetChanged();
   }

   /**
    * Each constant pairs a row kind with its layout resource. Because that id is also the view
    * type, two constants sharing a layout could not be told apart in onCreateViewHolder.
    */
   public static enum Layout {
      BASE_INFO(R.layout.list_item_shipment_detail_base),
      DELIVERY_INFO(R.layout.list_item_shipment_detail_delivery),
      STATE_INFO(R.layout.list_item_shipment_detail_state),
      HISTORY_ENTRY(R.layout.list_item_shipment_detail_history),
      DELETE_SHIPMENT(R.layout.list_item_shipment_detail_remove),
      DIVIDER(R.layout.list_item_shipment_detail_divider),
      SPACER(R.layout.list_item_spacer_8_dp);

      private final int layoutId;

      private Layout(int layoutId) {
         this.layoutId = layoutId;
      }

      public final int getLayoutId() {
         return this.layoutId;
      }
   }

   /**
    * Has no members, and its private constructor means only the static Companion field creates an
    * instance.
    */
   public static final class Companion {
      private Companion() {
      }
   }
}
