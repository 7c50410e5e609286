// Stand-in for Play services' connection result codes
// (com.google.android.gms.common.ConnectionResult); Play services are not served by any registry.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
