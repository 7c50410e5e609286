/*
 * Handles the end of consuming a purchase for the dashboard. A failed consume is logged, and the
 * code then goes on as it does on success: it stops if the activity is finishing, hides the chat
 * manager view when there is one, shows a purchase-completed alert and switches the dashboard to
 * another fragment.
 */
package app.norvomex.texting.Activities;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import app.norvomex.texting.billing.BillingHelper;
import app.norvomex.texting.billing.BillingResult;
import app.norvomex.texting.billing.Purchase;

class PurchaseFinishedListener implements BillingHelper.PurchaseListener {
    final DashboardActivity activity;

    PurchaseFinishedListener(DashboardActivity act) {
        activity = act;
    }

    @Override
    public void onConsumeFinished(Purchase purchase, BillingResult result) {
        if (result.isFailure()) {
            Crashlytics.log(Log.ERROR, "DashboardActivity",
                    "Error consuming purchase: " +
                            result);
        }
        // if the activity is finishing, quit.
        if (activity.isFinishing())
            return;
        // chatManager may be null.
        if (activity.chatManager != null) {
            activity.chatManager.setVisibility(View.GONE);
        }
        // The alert's OK button only dismisses it, through DismissDialogListener.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Purchase Completed")
                .setMessage(
                        "Thank you! Your purchase has been processed and added to your account.")
                .setPositiveButton("OK", new DismissDialogListener(this))
                .create();
        dialog.show();
        activity.showFragment(513, true, null, 512);
    }
}
