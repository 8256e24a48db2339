/*
 * Callback that receives the DesiredDay a booking is made for.
 */
package de.dallera.app.adapters.edl.interfaces;

import de.dallera.app.models.DesiredDay;

public interface OnBookClickListener {
   void onBook(DesiredDay desiredDay);
}
