/*
 * Callback handed the DesiredDay of a tapped row; DeliveryDayViewHolder invokes it.
 */
package de.dallera.app.adapters.edl.interfaces;

import de.dallera.app.models.DesiredDay;

public interface OnDayClickListener {
   void onClick(DesiredDay desiredDay);
}
