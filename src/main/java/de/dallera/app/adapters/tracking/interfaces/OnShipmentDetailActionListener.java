/*
 * Actions on one shipment that take no arguments, except openShopOnMap, which takes a string.
 */
package de.dallera.app.adapters.tracking.interfaces;

public interface OnShipmentDetailActionListener {
    void onDeleteShipment();

    void onPreferredFaq();

    void onPreferredService();

    void onRenameShipment();

    void onShare();

    void openShopOnMap(String str);
}
