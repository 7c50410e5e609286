/*
 * Ties a Tapjoy placement's callbacks to a progress dialog passed in along with the dashboard. The
 * dialog closes when the request fails, with the error logged to Crashlytics, or when content is
 * ready, and that content is then shown at once. A successful request leaves the dialog up until
 * content is ready, and the remaining callbacks do nothing.
 */
package app.norvomex.texting.Activities;

import android.app.ProgressDialog;

import com.crashlytics.android.Crashlytics;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;

class DashboardPlacementListener implements TJPlacementListener {
    final DashboardActivity dashboard;
    final ProgressDialog dialog;

    DashboardPlacementListener(DashboardActivity mDashboard, ProgressDialog mDialog) {
        dashboard = mDashboard;
        dialog = mDialog;
    }

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) {
    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
        dialog.dismiss();
        Crashlytics.log("TJPlacement failed: " + tjError.toString());
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        dialog.dismiss();
        tjPlacement.showContent();
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {
    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {
    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {
    }
}
