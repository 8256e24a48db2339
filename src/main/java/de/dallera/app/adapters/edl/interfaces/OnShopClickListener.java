/*
 * Callback that ShopAddressViewHolder invokes with the DesiredShop of a tapped row.
 */
package de.dallera.app.adapters.edl.interfaces;

import de.dallera.app.models.DesiredShop;

public interface OnShopClickListener {
   void onClick(DesiredShop desiredShop);
}
