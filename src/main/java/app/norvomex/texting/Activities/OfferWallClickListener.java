/*
 * Dialog button handler that records a "Click View Tapjoy" event, shows an indeterminate loading
 * dialog and requests OfferWall content through a new TJPlacement. The dialog is handed to
 * OfferWallPlacementListener, which dismisses it when the request fails or when content is ready,
 * and shows the content in that second case.
 */
package app.norvomex.texting.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.tapjoy.TJPlacement;

import java.util.HashMap;

import shared.app.core.Analytics;

/**
 * Opens the Tapjoy OfferWall when the dialog button is clicked.
 */
class OfferWallClickListener implements DialogInterface.OnClickListener {
    final ConvosActivity activity;

    OfferWallClickListener(ConvosActivity act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        HashMap<String, String> analytics = new HashMap<>();
        analytics.put("location", "buy alert");
        Analytics.getInstance().trackWithProperties("Click View Tapjoy", analytics);
        ProgressDialog loadingDialog = ProgressDialog.show(
                activity,
                "Loading",
                "Loading free credits... please wait a moment.",
                true);
        TJPlacement offerWallPlacement = new TJPlacement(activity, "OfferWall",
                new OfferWallPlacementListener(this, loadingDialog));
        offerWallPlacement.requestContent();
    }
}
