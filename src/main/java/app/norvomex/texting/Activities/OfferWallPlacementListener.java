/*
 * Closes the loading dialog from OfferWallClickListener once Tapjoy answers the content request,
 * and opens the OfferWall when its content is ready. Request success alone does nothing, because
 * Tapjoy reports ready content separately through onContentReady; the show, dismiss, purchase and
 * reward callbacks are empty.
 */
package app.norvomex.texting.Activities;

import android.app.ProgressDialog;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;

/**
 * A listener to respond to TJPlacement callbacks when working
 * with the Tapjoy OfferWall.
 */
class OfferWallPlacementListener implements TJPlacementListener {
    final OfferWallClickListener owner;
    final ProgressDialog dialog;

    OfferWallPlacementListener(OfferWallClickListener listener, ProgressDialog loadingDialog) {
        owner = listener;
        dialog = loadingDialog;
    }

    @Override
    public void onRequestSuccess(TJPlacement placement) {
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        // Dismissing on failure keeps the indeterminate dialog from staying on screen when no
        // content will arrive.
        dialog.dismiss();
    }

    @Override
    public void onContentReady(TJPlacement placement) {
        // Dismissed before showContent so the progress dialog is not left behind the OfferWall.
        dialog.dismiss();
        placement.showContent();
    }

    @Override
    public void onContentShow(TJPlacement placement) {
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request,
                                  String productId) {
    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request,
                                String itemId, int quantity) {
    }
}
