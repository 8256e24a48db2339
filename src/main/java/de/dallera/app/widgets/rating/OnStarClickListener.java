package de.dallera.app.widgets.rating;

/**
 * Receives the 0-based star id. StarRating turns it into a 1-based rating.
 */
public interface OnStarClickListener {
  /**
   * @param starRating The id of the clicked star, which equals its position in the star rating
   * (the first star has id 0, the second star id 1 and so on)
   */
  void onStarClicked(int starRating);
}
