// Stand-in for play-services-base: the GoogleApiClient listener types that the Braintree SDK's BraintreeFragment
// names for Google Pay. The app does not use Google Pay; the types are here so that BraintreeFragment links.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
    public interface ConnectionCallbacks {
    }

    public interface OnConnectionFailedListener {
    }
}
