/*
 * Counts activity lifecycle events in static counters shared by every instance registered with the
 * application. The app counts as in the foreground while more activities have resumed than paused.
 */
package de.dallera.app.services;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

	public static final Companion Companion = new Companion();

	// Companion members that Kotlin code calls as statics of this class.
	public static boolean isApplicationInForeground() {
		return Companion.isApplicationInForeground();
	}

	private static int paused;
	private static int resumed;
	private static int started;
	private static int stopped;

	public static final class Companion {

		private Companion() {
		}

		/**
		 * Example: after 3 resumes and 2 pauses this is true; the next pause makes it 3 against 3
		 * and false.
		 */
		public final boolean isApplicationInForeground() {
			return LifecycleHandler.resumed > LifecycleHandler.paused;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
		paused++;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		resumed++;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		started++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		stopped++;
	}
}
