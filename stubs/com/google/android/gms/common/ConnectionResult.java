// Stand-in for Play services' connection result codes
// (com.google.android.gms.common.ConnectionResult). The served play-services-basement holds the
// same com.google.android.gms.common classes as the availability stand-in beside this one, so the
// two can't stand side by side.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
