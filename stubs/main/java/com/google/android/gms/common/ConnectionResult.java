package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (Play services are not available here): the
 * result code of a Play services check.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
