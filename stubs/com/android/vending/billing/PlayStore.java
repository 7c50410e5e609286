// Stand-in for the Play Store's in-app billing service, which can't be had here: there is no store
// app, no account and no way to pay. It answers every purchase request "user cancelled" (nothing
// was paid) and logs it. It owns a purchase only when a test's own call adds one with
// addOwnedPurchase; no store signing key exists, so such a purchase fails the app's signature
// check as well. Only the members the app's BillingHelper calls are here.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlayStore {
    private static final String TAG = "PlayStore";

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /** Receives what the store's purchase screen returns, as an activity result would. */
    public interface PurchaseScreenListener {
        void onActivityResult(int resultCode, Intent data);
    }

    /** Owned in-app purchases by purchase token: {purchase JSON, signature}. */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    private PlayStore() {
    }

    /** For tests: the store owns this in-app purchase until it is consumed. */
    public static void addOwnedPurchase(String purchaseJson, String signature) throws JSONException {
        JSONObject o = new JSONObject(purchaseJson);
        owned.put(o.getString("purchaseToken"), new String[] {purchaseJson, signature});
        Log.d(TAG, "Owned purchase added: " + purchaseJson);
    }

    public static int isBillingSupported(String itemType) {
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** The owned purchases of a type; only in-app purchases are ever owned here. */
    public static Bundle getPurchases(String itemType) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if ("inapp".equals(itemType)) {
            for (String[] purchase : owned.values()) {
                data.add(purchase[0]);
                signatures.add(purchase[1]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return bundle;
    }

    /**
     * Nothing can be paid here, so the purchase screen is answered as cancelled by the user. The
     * answer arrives later on the activity's main thread, as a real activity result does.
     */
    public static void launchPurchase(Activity activity, String sku, String itemType,
                                      String developerPayload, final PurchaseScreenListener listener) {
        Log.i(TAG, "Purchase of " + itemType + " " + sku + " not paid (no store here): answering user cancelled");
        final Intent data = new Intent();
        data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onActivityResult(Activity.RESULT_CANCELED, data);
            }
        });
    }

    public static int consumePurchase(String purchaseToken) {
        if (owned.remove(purchaseToken) == null) {
            Log.d(TAG, "Consume: not owned, token " + purchaseToken);
            return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }
        Log.d(TAG, "Consumed purchase, token " + purchaseToken);
        return BILLING_RESPONSE_RESULT_OK;
    }
}
