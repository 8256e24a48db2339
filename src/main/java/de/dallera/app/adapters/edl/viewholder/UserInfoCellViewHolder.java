/*
 * Shows a message in the listItemMissingAccountText view: the given text, or a fixed German login
 * notice when no text is given.
 */
package de.dallera.app.adapters.edl.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.R;

public final class UserInfoCellViewHolder extends RecyclerView.ViewHolder {
   private final View view;

   public UserInfoCellViewHolder(View view) {
      super(view);
      this.view = view;
   }

   public final void bind(String text) {
      TextView textView = (TextView)this.view.findViewById(R.id.listItemMissingAccountText);
      String message;
      // Only null falls back to the fixed notice; an empty string is passed through and shown as
      // is.
      if (text == null) {
         message = "Sie m\u00fcssen eingeloggt sein um aus ihren PacketShop - Favoriten ausw\u00e4hlen zu k\u00f6nnen";
      } else {
         message = text;
      }

      textView.setText((CharSequence)message);
   }

   public final View getView() {
      return this.view;
   }
}
