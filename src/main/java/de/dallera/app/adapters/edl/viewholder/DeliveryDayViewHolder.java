/*
 * Shows one delivery day as its date text plus a checkbox that mirrors isSelected, and reports a
 * tap anywhere on the row to the OnDayClickListener with that day. The holder does not change the
 * selection itself. The checkbox moves only when bind is called again with the day's new state.
 */
package de.dallera.app.adapters.edl.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;
import de.dallera.app.adapters.edl.interfaces.OnDayClickListener;
import de.dallera.app.models.DesiredDay;

public final class DeliveryDayViewHolder extends RecyclerView.ViewHolder {
   private final OnDayClickListener listener;
   private final View view;

   public DeliveryDayViewHolder(View view, OnDayClickListener listener) {
      super(view);
      this.view = view;
      this.listener = listener;
   }

   public final void bind(final DesiredDay day) {
      TextView dateText = (TextView)this.view.findViewById(R.id.edlDayListItemText);
      dateText.setText((CharSequence)day.getDate());
      CheckBox selectedBox = (CheckBox)this.view.findViewById(R.id.edlDayListItemBtn);
      selectedBox.setChecked(day.isSelected());
      // The listener captures the day of this bind, so a recycled row reports the day it was most
      // recently bound to.
      this.view.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View clickedView) {
            DeliveryDayViewHolder.this.getListener().onClick(day);
         }
      }));
   }

   public final OnDayClickListener getListener() {
      return this.listener;
   }

   public final View getView() {
      return this.view;
   }
}
