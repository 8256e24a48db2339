/*
 * Callback with no arguments, fired when a shop search is requested.
 */
package de.dallera.app.adapters.edl.interfaces;

public interface OnShopSearchClickListener {
   void onSearchClick();
}
