/*
 * Receives the 1-based rating and the number of stars after a click.
 */
package de.dallera.app.widgets.rating;

public interface OnRatingChangedListener {
  void onRatingChanged(int starRating, int size);
}
