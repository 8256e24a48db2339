package de.dallera.app.widgets.tutorial;

/**
 * A listener for progress events of the tutorial.
 */
public interface TutorialListener {

	/**
	 * Called when the tutorial moves on to the given step.
	 */
	void onNextStep(TutorialStep tutorialStep);

	/**
	 * Called when the tutorial was cancelled at the given step.
	 */
	void wasCanceled(TutorialStep tutorialStep);

	/**
	 * If the tutorial has finished
	 */
	void hasFinished();
}
