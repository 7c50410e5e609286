/*
 * Reports the outcome of setting the Tapjoy user id: success is only written to the debug log,
 * while failure goes to Crashlytics as an exception carrying the reason Tapjoy gave.
 */
package app.norvomex.texting.Activities;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.tapjoy.TJSetUserIDListener;

class TapjoyUserIdListener implements TJSetUserIDListener {
    final TapjoyConnectListener owner;

    TapjoyUserIdListener(TapjoyConnectListener tjListener) {
        owner = tjListener;
    }
    @Override
    public void onSetUserIDSuccess() {
        Log.d("DashboardActivity", "Set Tapjoy UserID");
    }

    @Override
    public void onSetUserIDFailure(String reason) {
        // Unable to set the user id for the current Tapjoy user
        Exception e = new Exception("TapJoy: Unable to set user id: " + reason);
        Crashlytics.logException(e);
    }
}
