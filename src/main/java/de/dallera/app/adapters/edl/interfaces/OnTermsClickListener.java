package de.dallera.app.adapters.edl.interfaces;

/**
 * Callback with no arguments, fired when the terms entry is tapped.
 */
public interface OnTermsClickListener {
   void onTermsClick();
}
