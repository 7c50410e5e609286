/*
 * Handles the billing helper's setup result for the dashboard: on success it marks billing enabled
 * and asks the activity to refresh its inventory, logging any exception that refresh throws; on
 * failure it only logs the result to Crashlytics.
 */
package app.norvomex.texting.Activities;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import app.norvomex.texting.billing.BillingHelper;
import app.norvomex.texting.billing.BillingResult;

class BillingSetupListener implements BillingHelper.SetupListener {
    final DashboardActivity activity;

    BillingSetupListener(DashboardActivity act) {
        activity = act;
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        if (result.isSuccess()) {
            // Billing is ready, refresh the inventory.
            activity.billingEnabled = true;
            // Reset before refreshInventory runs, so that call sees the inventory as not yet
            // queried.
            activity.inventoryQueried = false;
            try {
                activity.refreshInventory();
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        } else {
            Crashlytics.log(Log.ERROR, "DashboardActivity",
                    "Problem setting up In-app Billing: " + result);
        }
    }
}
