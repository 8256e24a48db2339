// Stand-in for Play services common: ConnectionResult, only the status constant the app checks.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
