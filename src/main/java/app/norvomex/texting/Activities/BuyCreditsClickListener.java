/*
 * Dialog button handler that records a "Click Buy Credits" event tagged with location "buy alert",
 * then closes the conversation screen with RESULT_OK and an empty intent.
 */
package app.norvomex.texting.Activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.HashMap;

import shared.app.core.Analytics;

/**
 * Action to take when the "Buy Credits" button is clicked.
 */
class BuyCreditsClickListener implements DialogInterface.OnClickListener {
    final ConvosActivity activity;

    BuyCreditsClickListener(ConvosActivity act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        HashMap<String, String> analytics = new HashMap<>();
        analytics.put("location", "buy alert");
        Analytics.getInstance().trackWithProperties("Click Buy Credits", analytics);
        Intent data = new Intent();
        // setResult has to come before finish for the starting activity to receive RESULT_OK.
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
