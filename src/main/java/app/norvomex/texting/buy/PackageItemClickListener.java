/*
 * Handles a tap on a credit package. It looks up the package in the fragment's adapter, reads the
 * stored user id, and launches either the subscription flow or the one-time purchase flow through
 * the fragment's billing helper, with purchaseListener receiving the outcome.
 */
package app.norvomex.texting.buy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import app.norvomex.texting.adapters.CreditPackage;

class PackageItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final BuyFragment fragment;

    PackageItemClickListener(BuyFragment f) {
        fragment = f;
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int pos, long id) {
        CreditPackage creditPackage = fragment.adapter.getItem(pos);
        Log.d("BuyFragment", "Buying: " + creditPackage.getSku());

        SharedPreferences prefs = fragment.getActivity().getSharedPreferences("App-Preference", Context.MODE_PRIVATE);
        // When no UserID is stored, an empty string is still passed to the billing flow.
        String userId = prefs.getString("UserID", "");

        // Any exception from launching the flow is logged to Crashlytics and swallowed, so the tap
        // then has no visible effect.
        try {
            if(creditPackage.isSubscription()){
                fragment.billing.launchSubscriptionFlow(fragment.getActivity(), creditPackage.getSku(),
                        1, fragment.purchaseListener, userId);
            }
            else {
                fragment.billing.launchPurchaseFlow(fragment.getActivity(), creditPackage.getSku(),
                        1, fragment.purchaseListener, userId);
            }
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }
}
