/*
 * Row holder that puts one header string into its listItemHeader text view; apart from that view
 * id it matches BaseHeadingViewHolder.
 */
package de.dallera.app.adapters.edl.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;

public final class ListHeadingViewHolder extends RecyclerView.ViewHolder {
   private final View view;

   public ListHeadingViewHolder(View view) {
      super(view);
      this.view = view;
   }

   public final void bind(String text) {
      TextView header = (TextView)this.view.findViewById(R.id.listItemHeader);
      header.setText((CharSequence)text);
   }

   public final View getView() {
      return this.view;
   }
}
