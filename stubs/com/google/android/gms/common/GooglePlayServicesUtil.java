// Stand-in for Play services' availability check (com.google.android.gms.common.GooglePlayServicesUtil).
// The served play-services-basement asks the Google Play services app on the device, which can't be
// had here, and holds these same com.google.android.gms.common classes, so the two can't stand side
// by side. This one makes the device count as having Play services. There is nothing to install or
// update, so no error is user-recoverable.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
