/*
 * Binds the booking button of the day list: taps go to the given listener with the row view, and
 * the button is enabled only while at least one DesiredDay in days reports isSelected. The list is
 * stored as passed, so the enabled state reflects the days as they are when bind runs. A change in
 * selection shows on the button only after another bind.
 */
package de.dallera.app.adapters.edl.viewholder;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;
import de.dallera.app.models.DesiredDay;

import java.util.Iterator;
import java.util.List;

public final class BookButtonViewHolder extends RecyclerView.ViewHolder {
   private final List<DesiredDay> days;
   private final View.OnClickListener listener;
   private final View view;

   public BookButtonViewHolder(View view, View.OnClickListener listener, List<DesiredDay> days) {
      super(view);
      this.view = view;
      this.listener = listener;
      this.days = days;
   }

   /**
    * The click listener is set before the enabled state, but a disabled button does not deliver
    * clicks, so the listener fires only when some day is selected.
    */
   public final void bind() {
      ((Button)this.view.findViewById(R.id.edlBookButton)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View clickedView) {
            BookButtonViewHolder.this.getListener().onClick(BookButtonViewHolder.this.getView());
         }
      }));
      Button button = (Button)this.view.findViewById(R.id.edlBookButton);
      boolean anySelected = false;
      Iterator<DesiredDay> iterator = this.days.iterator();

      // The button is only enabled once at least one day is selected
      DesiredDay selectedDay;
      // The scan stops at the first selected day. An empty list, or one with no selected day,
      // leaves selectedDay null and the button disabled.
      while(true) {
         if (iterator.hasNext()) {
            selectedDay = iterator.next();
            if (!selectedDay.isSelected()) {
               continue;
            }
            break;
         }

         selectedDay = null;
         break;
      }

      if (selectedDay != null) {
         anySelected = true;
      }

      button.setEnabled(anySelected);
   }

   public final List<DesiredDay> getDays() {
      return this.days;
   }

   public final View.OnClickListener getListener() {
      return this.listener;
   }

   public final View getView() {
      return this.view;
   }
}
