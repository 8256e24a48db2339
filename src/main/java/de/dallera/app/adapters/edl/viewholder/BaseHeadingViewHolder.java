/*
 * Row holder that puts one heading string into its listItemHeadline text view, overwriting it on
 * each bind.
 */
package de.dallera.app.adapters.edl.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;

public final class BaseHeadingViewHolder extends RecyclerView.ViewHolder {
   private final View view;

   public BaseHeadingViewHolder(View view) {
      super(view);
      this.view = view;
   }

   public final void bind(String text) {
      TextView headline = (TextView)this.view.findViewById(R.id.listItemHeadline);
      headline.setText((CharSequence)text);
   }

   public final View getView() {
      return this.view;
   }
}
