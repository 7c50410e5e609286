/*
 * Receives the billing outcome for BuyFragment. A failed result is logged to Crashlytics and
 * dropped. A successful purchase is passed, with its data and signature, to a new
 * PurchaseVerifyTask bound to the fragment's activity.
 */
package app.norvomex.texting.buy;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import app.norvomex.texting.PurchaseVerifyTask;
import app.norvomex.texting.billing.BillingHelper;
import app.norvomex.texting.billing.BillingResult;
import app.norvomex.texting.billing.Purchase;

class PurchaseFinishedListener implements BillingHelper.OnPurchaseFinishedListener {
    final BuyFragment fragment;

    PurchaseFinishedListener(BuyFragment f) {
        fragment = f;
    }

    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
        Log.d("BuyFragment", "Purchase Finished Listener called");

        if(result.isFailure()) {
            Crashlytics.log(Log.ERROR,"BuyFragment","Error purchases: " + result);
            // Returning here keeps the purchase object untouched on failure.
            return;
        }

        // The activity and purchase are set before execute so the task has them when it runs.
        PurchaseVerifyTask verifyTask = new PurchaseVerifyTask();
        verifyTask.setActivity(fragment.getActivity());
        verifyTask.setPurchase(purchase);

        verifyTask.execute(purchase.getPurchaseData(), purchase.getSignature());
    }
}
