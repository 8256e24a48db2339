/*
 * Wires the two buttons of a shop action row: the find button forwards taps to searchListener and
 * the book button to bookListener. Both listeners receive the row's root view, not the tapped
 * button, so the argument alone does not tell them which button was pressed. Until bind runs,
 * neither button reacts.
 */
package de.dallera.app.adapters.edl.viewholder;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;

public final class ActionButtonsViewHolder extends RecyclerView.ViewHolder {
   private final View.OnClickListener bookListener;
   private final View.OnClickListener searchListener;
   private final View view;

   public ActionButtonsViewHolder(View view, View.OnClickListener bookListener, View.OnClickListener searchListener) {
      super(view);
      this.view = view;
      this.bookListener = bookListener;
      this.searchListener = searchListener;
   }

   /**
    * Calling this again on a recycled row replaces both listeners, because setOnClickListener
    * keeps only one listener per view.
    */
   public final void bind() {
      View rootView = this.view;
      int findButtonId = R.id.edlShopFindButton;
      ((Button)rootView.findViewById(findButtonId)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View clickedView) {
            ActionButtonsViewHolder.this.searchListener.onClick(ActionButtonsViewHolder.this.getView());
         }
      }));
      ((Button)this.view.findViewById(R.id.edlShopBookButton)).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
         public final void onClick(View clickedView) {
            ActionButtonsViewHolder.this.bookListener.onClick(ActionButtonsViewHolder.this.getView());
         }
      }));
   }

   public final View getView() {
      return this.view;
   }
}
