// Stand-in for play-services-base: the Api options types that the Braintree SDK's BraintreeFragment names for
// Google Pay. The app does not use Google Pay; the types are here so that BraintreeFragment links.
package com.google.android.gms.common.api;

public final class Api {
    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }
    }
}
