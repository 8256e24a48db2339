/*
 * Callbacks for a shipment row's tap, long press and preferred-service action, each given the
 * tracking item.
 */
package de.dallera.app.adapters.tracking.interfaces;

import de.dallera.app.models.TrackingItem;

public interface OnShipmentClickListener {
    void onClick(int position, TrackingItem trackingItem);

    boolean onLongPress(int position, TrackingItem trackingItem);

    void onPreferredService(TrackingItem trackingItem);
}
