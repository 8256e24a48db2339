/*
 * Callback for a booking, given a toNeighbour flag and an AddressV2.
 */
package de.dallera.app.adapters.edl.interfaces;

import de.dallera.app.models.gson.shipments.AddressV2;

public interface OnNeighbourBookClickListener {
   void onBook(boolean toNeighbour, AddressV2 addressV2);
}
