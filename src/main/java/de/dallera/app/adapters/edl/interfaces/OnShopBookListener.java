/*
 * Callback that receives the DesiredShop a booking is made for.
 */
package de.dallera.app.adapters.edl.interfaces;

import de.dallera.app.models.DesiredShop;

public interface OnShopBookListener {
   void onBook(DesiredShop desiredShop);
}
