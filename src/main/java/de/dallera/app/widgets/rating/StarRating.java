/*
 * Vertical layout that shows an optional description above a row or column of StarButtons and
 * turns a click into a 1-based rating. Construction parses the XML attributes, then either builds
 * the children or hides itself when AppRater reports the version as rated or the remote
 * configuration disables this rating type. A star click fills every star up to the clicked index
 * and stores the rating. A second later it hands the rating to the listener or, when none is set,
 * to AppRater's star-rating dialog.
 */
package de.dallera.app.widgets.rating;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dallera.app.R;
import de.dallera.app.models.remote.RatingType;
import de.dallera.app.models.remote.RemoteConfiguration;
import de.dallera.app.services.DI;
import de.dallera.app.services.RemoteConfigService;
import de.dallera.app.util.LayoutUtil;

import java.util.ArrayList;
import java.util.List;

public final class StarRating extends LinearLayout {
  public static final int DEFAULT_MARGIN = 8;

  /**
   * 1-based rating from the last click; 0 until a star is clicked.
   */
  private int currentRating;

  private String description;
  private int descriptionStarMargin;
  private int numberOfStars;
  private OnRatingChangedListener ratingChangedListener;
  private RatingType ratingType;
  private List<StarButton> starButtons;
  /**
   * LinearLayout orientation of the stars:
   *
   * 0 (Horizontal) or
   * 1 (Vertical)
   */
  private int starOrientation;

  public StarRating(Context context) {
    this(context, null);
  }

  public StarRating(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public StarRating(
      Context context,
      AttributeSet attrs,
      int defStyle
  ) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  private OnStarClickListener getOnStarClickListener() {
    return new OnStarClickListener() {
      @Override
      public void onStarClicked(int starRating) {
        int size = starButtons.size();
        // Example: clicking id 2 of five stars fills ids 0, 1 and 2, empties 3 and 4, and sets the
        // rating to 3.
        for (int i = 0; i < size; i++) {
          StarButton button = starButtons.get(i);
          button.markAsFullStar(i <= starRating);
        }
        currentRating = starRating + 1; // +1 because the rating starts with 1 and the star ids with 0

        notifyNewRating();
      }
    };
  }

  private void init(AttributeSet attrs) {
    parseAttributes(attrs);
    // The rating type checked here comes from the attributes, so parseAttributes must run first;
    // when that attribute is absent the field is still null at this point.
    if (AppRater.INSTANCE.canShowRating(getContext()) && isRatingEnabled()) {
      ratingType = RatingType.DEFAULT;

      setGravity(Gravity.CENTER);
      setOrientation(VERTICAL);
      createDescriptionText();
      createStarButtons();
    } else {
      setVisibility(View.GONE);
    }
  }

  private boolean isRatingEnabled() {
    RemoteConfiguration remoteConfiguration = DI.INSTANCE.get(RemoteConfigService.class).getRemoteConfiguration();
    return remoteConfiguration.isRatingEnabled(ratingType);
  }

  private void createDescriptionText() {
    // A null or empty description adds no text view, leaving the stars alone in the layout.
    if (description != null && !description.isEmpty()) {
      FrameLayout.LayoutParams descriptionParams = new FrameLayout.LayoutParams(
          LayoutParams.MATCH_PARENT,
          LayoutParams.WRAP_CONTENT
      );
      descriptionParams.bottomMargin = descriptionStarMargin;
      TextView descriptionText = new TextView(getContext());
      descriptionText.setGravity(Gravity.CENTER);
      descriptionText.setText(description);
      addView(descriptionText, descriptionParams);
    }
  }

  private void createStarButtons() {
    starButtons = new ArrayList<>();

    // The same 32 is passed through LayoutUtil for both width and height, giving square stars that
    // all share one params object.
    int PADDING_DP = 32;
    int STAR_BUTTON_WIDTH = LayoutUtil.INSTANCE.convertPixelToDP(getContext(), PADDING_DP);
    int STAR_BUTTON_HEIGHT = LayoutUtil.INSTANCE.convertPixelToDP(getContext(), PADDING_DP);

    FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(STAR_BUTTON_WIDTH, STAR_BUTTON_HEIGHT);

    Context ctx = getContext();
    LinearLayout starLayout = new LinearLayout(ctx);
    LinearLayout.LayoutParams starLayoutParams = new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT
    );
    starLayout.setOrientation(starOrientation);
    starLayout.setGravity(Gravity.CENTER);

    addView(starLayout, starLayoutParams);

    for (int i = 0; i < numberOfStars; i++) {
      StarButton star = new StarButton(getContext());
      // The id doubles as the index that onStarClicked receives; every star gets its own listener
      // instance, and each one reads the same starButtons list.
      star.setId(i);
      star.setOnStarClickListener(getOnStarClickListener());
      starButtons.add(star);
      starLayout.addView(
          star, buttonParams
      );
    }
  }

  private void notifyNewRating() {
    // The one-second delay runs the callback after the 500 ms fade and the 750 ms rotation started
    // by the click have ended.
    postDelayed(() -> {
      if (ratingChangedListener != null) {
        ratingChangedListener.onRatingChanged(currentRating, starButtons.size());
      } else {
        AppRater.INSTANCE.showRatingDialogForStarRating(getContext(), currentRating);
      }
    }, 1000L);
  }

  /**
   * Only attributes actually set in the XML are visited; fields whose attribute is absent keep
   * their Java defaults, so numberOfStars stays 0 and no stars are created unless the XML sets it.
   */
  private void parseAttributes(AttributeSet attrs) {
    TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.StarRating);
    int indexCount = styledAttributes.getIndexCount();

    for (int i = 0; i < indexCount; i++) {
      int typedArrayIndex = styledAttributes.getIndex(i);
      // attribute indices within R.styleable.StarRating
      switch (typedArrayIndex) {
        case 0:
          descriptionStarMargin =
              (int) styledAttributes.getDimension(
                  typedArrayIndex,
                  8f
              );
          break;
        case 1:
          description = styledAttributes.getString(
              typedArrayIndex
          );
          break;
        case 2:
          ratingType = RatingType.Companion.ordinalToType(
              styledAttributes.getInt(
                  typedArrayIndex,
                  RatingType.DEFAULT.ordinal()
              )
          );
          break;
        case 3:
          numberOfStars = styledAttributes.getInt(typedArrayIndex, 1);
          break;
        case 4:
          starOrientation = styledAttributes.getInt(
              typedArrayIndex,
              0
          );
          break;
        default:
          break;
      }
    }

    // Recycling returns the TypedArray for reuse, so it must not be read after this line.
    styledAttributes.recycle();
  }
}
