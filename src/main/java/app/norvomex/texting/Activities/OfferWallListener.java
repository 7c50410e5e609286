/*
 * Tapjoy placement listener for the dashboard whose one callback with an effect is
 * onRequestFailure, which logs the error text to Crashlytics; the success, content, purchase and
 * reward callbacks are left empty.
 */
package app.norvomex.texting.Activities;

import com.crashlytics.android.Crashlytics;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;

class OfferWallListener implements TJPlacementListener {
    final DashboardActivity activity;

    OfferWallListener(DashboardActivity act) {
        activity = act;
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        // Crashlytics.log records a log line rather than a report, so this text shows up only with
        // a later crash or logged exception.
        Crashlytics.log("TJPlacement failed: " + error.toString());
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        // User closed the OfferWall view

    }

    @Override
    public void onContentReady(TJPlacement placement) {
        // OfferWall view is ready to be shown
    }

    @Override
    public void onContentShow(TJPlacement placement) {
        // OfferWall view is visible to the user
    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request,
                                  String productId) {
    }

    @Override
    public void onRequestSuccess(TJPlacement placement) {
    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request,
                                String itemId, int quantity) {
    }
}
