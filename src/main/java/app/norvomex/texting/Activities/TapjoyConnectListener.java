/*
 * Reacts to the Tapjoy connect result for the dashboard. On success it registers the user id with
 * Tapjoy, then creates the OfferWall placement, stores it on the activity and requests its
 * content; on failure it logs an exception naming the user id.
 */
package app.norvomex.texting.Activities;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

class TapjoyConnectListener implements TJConnectListener {
    final DashboardActivity activity;
    final String userId;
    TapjoyConnectListener(DashboardActivity act, String userId) {
        activity = act;
        this.userId = userId;
    }

    @Override
    public void onConnectSuccess() {

        Log.d("DashboardActivity", "TapJoy onConnectSuccess");
        Tapjoy.setUserID(userId, new TapjoyUserIdListener(this));

        // Prepare the TJPlacement
        activity.offerWall = Tapjoy.getPlacement("OfferWall", activity.offerWallListener);
        // The placement is stored on the activity before content is requested, so
        // activity.offerWall is already set when its callbacks arrive.
        activity.offerWall.requestContent();
    }

    @Override
    public void onConnectFailure() {
        Log.d("DashboardActivity", "TapJoy onConnectFailure");
        Exception e = new Exception("TapJoy: Unable to connect for user: " + userId);
        Crashlytics.logException(e);
    }
}
