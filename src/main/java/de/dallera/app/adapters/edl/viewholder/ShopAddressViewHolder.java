/*
 * Fills a shop row with the DesiredShop's name, street and city, and reports a tap on the row to
 * the OnShopClickListener with that shop. The click listener captures the shop passed to this
 * bind, so each non-null rebind replaces both the texts and the target.
 */
package de.dallera.app.adapters.edl.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;
import de.dallera.app.adapters.edl.interfaces.OnShopClickListener;
import de.dallera.app.models.DesiredShop;

public final class ShopAddressViewHolder extends RecyclerView.ViewHolder {
   private final OnShopClickListener listener;
   private final View view;

   public ShopAddressViewHolder(View view, OnShopClickListener listener) {
      super(view);
      this.view = view;
      this.listener = listener;
   }

   public final void bind(final DesiredShop desiredShop) {
      // With a null shop nothing is changed, so a recycled row keeps the texts and click target of
      // the shop bound before it.
      if (desiredShop != null) {
         TextView textView = (TextView)this.view.findViewById(R.id.edlShopItemName);
         textView.setText((CharSequence)desiredShop.getShopName());
         textView = (TextView)this.view.findViewById(R.id.edlShopItemStreet);
         textView.setText((CharSequence)desiredShop.getStreet());
         textView = (TextView)this.view.findViewById(R.id.edlShopItemCity);
         textView.setText((CharSequence)desiredShop.getCity());
         this.view.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            public final void onClick(View clickedView) {
               ShopAddressViewHolder.this.getListener().onClick(desiredShop);
            }
         }));
      }

   }

   public final OnShopClickListener getListener() {
      return this.listener;
   }

   public final View getView() {
      return this.view;
   }
}
