// Stand-in for Play services common: GooglePlayServicesUtil, delegating to the GoogleApiAvailability
// stand-in.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    /**
     * Always false through the availability stub, whereas Play services counts errors such as a
     * missing service as recoverable.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return GoogleApiAvailability.getInstance().isUserResolvableError(errorCode);
    }

    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
        GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode).show();
        return true;
    }
}
