package de.dallera.app.widgets.tutorial;

import android.os.Handler;
import android.widget.ImageButton;

import de.dallera.app.R;

/**
 * Cycles the button through four lightbulb images, one every 250 ms, on the handler's thread.
 */
public final class TutorialAnimator {

	private Runnable tutorialAnimationThread;
	private Handler tutorialAnimationHandler;
	private final ImageButton tutorialStartButton;

	// remember last tutorial image to later set the next one
	private static final class TutorialImage {
		public final static int IMAGE_LIGHTBULB_0 = R.drawable.ic_lightbulb_white_0;
		public final static int IMAGE_LIGHTBULB_33 = R.drawable.ic_lightbulb_white_33;
		public final static int IMAGE_LIGHTBULB_66 = R.drawable.ic_lightbulb_white_66;
		public final static int IMAGE_LIGHTBULB_100 = R.drawable.ic_lightbulb_white_100;

		private int currentImage = IMAGE_LIGHTBULB_0;

		/**
		 * Starts with the first image.
		 */
		TutorialImage(){ }

		/**
		 * Advance to the next image in the cycle and return it. An unknown current image is returned unchanged.
		 * @return reference to the tutorialImage
		 */
		public int getNextImage() {
			// The order is 0, 33, 66, 100, then back to 0. The first image shown is 33, because
			// currentImage starts at 0.
			switch (currentImage) {
				case IMAGE_LIGHTBULB_0:
					currentImage = IMAGE_LIGHTBULB_33;
					break;
				case IMAGE_LIGHTBULB_33:
					currentImage = IMAGE_LIGHTBULB_66;
					break;
				case IMAGE_LIGHTBULB_66:
					currentImage = IMAGE_LIGHTBULB_100;
					break;
				case IMAGE_LIGHTBULB_100:
					currentImage = IMAGE_LIGHTBULB_0;
					break;
			}
			return currentImage;
		}
	}

	public TutorialAnimator(ImageButton tutorialStartButton) {
		this.tutorialStartButton = tutorialStartButton;
		if (tutorialAnimationHandler == null) {
			// A Handler built without a Looper binds to the constructing thread's looper. The
			// runnable touches the button there, so construct this on the UI thread.
			tutorialAnimationHandler = new Handler();
		}
		setNextTutorialImage();
	}

	/**
	 * Create the runnable that sets the next image and schedules its next run.
	 */
	private void setNextTutorialImage() {
		// the animation runnable is only created once
		if (tutorialAnimationThread == null) {
			final TutorialImage image = new TutorialImage();
			tutorialAnimationThread = new Runnable() {
				@Override
				public void run() {
					tutorialStartButton.setImageResource(image.getNextImage());
					// Re-posts itself, so the cycle runs until stopAnimating removes it.
					startAnimating(this);
				}
			};
		}
	}

	private void startAnimating(Runnable runnable) {
		if (runnable != null && tutorialAnimationHandler != null) {
			tutorialAnimationHandler.postDelayed(runnable, 250);
		}
	}

	public void startAnimating() {
		startAnimating(tutorialAnimationThread);
	}

	public void stopAnimating() {
		if (tutorialAnimationHandler != null) {
			if (tutorialAnimationThread != null && tutorialAnimationHandler != null) {
				tutorialAnimationHandler.removeCallbacks(tutorialAnimationThread);
			}
			// Both end up null, so a later startAnimating call does nothing. A new
			// TutorialAnimator is needed to animate again.
			tutorialAnimationThread = null;
			tutorialAnimationHandler = null;
			// Leaves the button showing the first image.
			tutorialStartButton.setImageResource(TutorialImage.IMAGE_LIGHTBULB_0);
		}
	}
}
