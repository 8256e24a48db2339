/*
 * Holder for a row with nothing to bind; it only keeps the inflated view and returns it from
 * getView.
 */
package de.dallera.app.adapters.edl.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ServiceInfoTextViewHolder extends RecyclerView.ViewHolder {
   private final View view;

   public ServiceInfoTextViewHolder(View view) {
      super(view);
      this.view = view;
   }

   public final View getView() {
      return this.view;
   }
}
