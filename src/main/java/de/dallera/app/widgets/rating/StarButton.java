/*
 * Image button that draws one star, cross-fades between the outline and filled drawables, and
 * reports clicks with its view id. init clears the background, wires the click to
 * notifyOnClickEvent and shows the outline. markAsFullStar builds a two-layer TransitionDrawable
 * from the stored and the new state, rotating the view when they differ, and then stores the new
 * state.
 */
package de.dallera.app.widgets.rating;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import de.dallera.app.R;

public final class StarButton extends AppCompatImageButton {
  private int emptyStarId = R.drawable.ic_star_outline;
  private int fullStarId = R.drawable.ic_star_full;
  private boolean isMarkedAsFullStar;

  private OnStarClickListener onStarClickListener;

  public StarButton(Context context) {
    this(context, null);
  }

  public StarButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public StarButton(
      Context context,
      AttributeSet attrs,
      int defStyle
  ) {
    super(
        context,
        attrs,
        defStyle
    );
    init();
  }

  /**
   * Layer 0 is the current look and layer 1 the target. A change to full rotates by +72 degrees
   * and a change to empty by -72, while unchanged states fade between identical drawables without
   * rotating.
   */
  private Drawable[] determineDrawableTransition(
      boolean isCurrentAFullStar,
      boolean isNewState
  ) {
    Drawable[] array = new Drawable[2];

    if (isCurrentAFullStar && isNewState) {
      array[0] = ContextCompat.getDrawable(getContext(), fullStarId);
      array[1] = ContextCompat.getDrawable(getContext(), fullStarId);
    } else {
      if (isCurrentAFullStar) {

        array[0] = ContextCompat.getDrawable(getContext(), fullStarId);
        array[1] = ContextCompat.getDrawable(getContext(), emptyStarId);
        animate().rotation(-72f)
            .setDuration(750L)
            .start();
      } else if (isNewState) {

        array[0] = ContextCompat.getDrawable(getContext(), emptyStarId);
        array[1] = ContextCompat.getDrawable(getContext(), fullStarId);
        animate().rotation(72f)
            .setDuration(750L)
            .start();
      } else {

        array[0] = ContextCompat.getDrawable(getContext(), emptyStarId);
        array[1] = ContextCompat.getDrawable(getContext(), emptyStarId);
      }
    }

    return array;
  }

  private View.OnClickListener getInternOnClickListener() {
    return view -> notifyOnClickEvent();
  }

  private void init() {
    setBackground(null);
    this.setOnClickListener(getInternOnClickListener());
    setImageDrawable(ContextCompat.getDrawable(getContext(), emptyStarId));
  }

  private void notifyOnClickEvent() {
    if (onStarClickListener != null) {
      // The id is the star's index as set by StarRating, so the first star reports 0.
      onStarClickListener.onStarClicked(getId());
    }
  }

  public final void markAsFullStar(boolean newMarkedAsFullStar) {
    // Resetting rotation first makes each 750 ms rotation start from 0 rather than from the
    // previous end angle.
    setRotation(0f);
    TransitionDrawable transitionDrawable = new TransitionDrawable(
        determineDrawableTransition(
            isMarkedAsFullStar,
            newMarkedAsFullStar
        )
    );
    transitionDrawable.setCrossFadeEnabled(true);
    transitionDrawable.startTransition(500);

    setImageDrawable(transitionDrawable);

    isMarkedAsFullStar = newMarkedAsFullStar;
  }

  public final void setOnStarClickListener(OnStarClickListener onStarClickListener) {
    this.onStarClickListener = onStarClickListener;
  }
}
