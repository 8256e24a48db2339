/*
 * Remembers a caller object for each request code, asks the activity for the permissions, and when
 * the result arrives looks up the caller by that code and invokes its own public
 * onRequestPermissionsResult(int, String[], int[]) by reflection.
 */
package de.dallera.app.services;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class PermissionService implements ActivityCompat.OnRequestPermissionsResultCallback {

	private final Map<Integer, Object> pendingRequests = new HashMap();

	@Override
	public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults) {
		// An unknown request code gives a null caller, which only leads to the log message below.
		Object caller = this.pendingRequests.get(Integer.valueOf(i));
		try {
			// the result is forwarded reflectively to the caller's own onRequestPermissionsResult
			Method method = caller != null ? caller.getClass().getMethod("onRequestPermissionsResult", new Class[]{Integer.TYPE, String[].class, int[].class}) : null;

			if (method != null) {
				method.invoke(caller, new Object[]{i, permissions, grantResults});
			}
			else {
				Log.d(PermissionService.class.getSimpleName(), "onRequestPermissionsResult() not found in class: " + (caller != null ? caller.getClass().getSimpleName() : null));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void requestPermission(Activity activity, String[] permissions, int i, Object callerReference) {
		// Below API 23 or without an activity nothing is stored or requested, so no result ever
		// arrives.
		if (Build.VERSION.SDK_INT >= 23 && activity != null) {
			this.pendingRequests.put(i, callerReference);
			activity.requestPermissions(permissions, i);
		}
	}
}
