/*
 * Handles the result of an inventory query for DashboardActivity. It clears the activity's
 * inventoryQueried flag on every outcome; a failed query then only logs. On success it starts one
 * PurchaseVerifyTask per purchase the inventory still holds, giving each one the activity and the
 * purchase and passing the purchase data and signature for server verification.
 */
package app.norvomex.texting.Activities;

import android.util.Log;

import app.norvomex.texting.PurchaseVerifyTask;
import app.norvomex.texting.billing.BillingResult;
import app.norvomex.texting.billing.Inventory;
import app.norvomex.texting.billing.Purchase;

import java.util.List;

class DashboardInventoryListener implements app.norvomex.texting.billing.BillingHelper.InventoryListener {

    final DashboardActivity activity;

    DashboardInventoryListener(DashboardActivity mActivity) {
        activity = mActivity;
    }


    @Override
    public void onInventoryFinished(BillingResult result, Inventory inventory) {
        activity.inventoryQueried = false;
        Log.d("DashboardActivity", "Inventory finished");
        if (!result.isSuccess()) {
            Log.d("DashboardActivity", "Problem querying inventory " + result);
            return;
        }
        List<Purchase> purchases = inventory.getAllPurchases();
        for (Purchase purchase : purchases) {
            Log.d("DashboardActivity", "Got left over purchase " + purchase.getSku());
            PurchaseVerifyTask verifyTask = new PurchaseVerifyTask();
            verifyTask.setActivity(activity);
            verifyTask.setPurchase(purchase);
            verifyTask.execute(purchase.getPurchaseData(), purchase.getSignature());
        }
    }
}
