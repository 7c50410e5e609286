/*
 * Wraps the Play Store billing calls in a small asynchronous API. startSetup must finish with a
 * success result before queryInventoryAsync, a purchase flow or consumePurchase is called, since
 * each throws otherwise. Setup, inventory and consume work is posted to a main-looper Handler and
 * answered through its listener. A purchase flow instead waits for the store screen's activity
 * result, which comes back through handleActivityResult. Only one purchase flow is tracked at a
 * time, in requestCode and purchaseListener, and each is answered once. verifyPurchase is the one
 * gate every reported purchase passes.
 */
package app.norvomex.texting.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.PlayStore;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing through the Play Store's billing service. Setup, inventory and consume answers
 * arrive later on the main thread. Every purchase the store reports is checked (SHA1withRSA)
 * against the app's base64 X.509 public key; one whose signature fails is never reported as
 * owned or bought.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";

    /**
     * Store response codes; RESPONSE_OK is also visible to the rest of the package.
     */
    static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    /**
     * Negative codes belong to this class, for failures found here rather than by the store.
     */
    private static final int BAD_RESPONSE = -1002;
    private static final int VERIFICATION_FAILED = -1003;
    private static final int UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Store item types: inapp is used for setup, inventory and launchPurchaseFlow, and subs only
     * by launchSubscriptionFlow.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Keys of the store's result bundles and intents.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * Answers consumePurchase, not a purchase flow.
     */
    public interface PurchaseListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    private final String publicKey;
    private final Handler handler;
    /**
     * Set only by a successful setup task, which runs after startSetup has returned, so calling
     * another operation before the setup listener fires throws. It is never reset.
     */
    private boolean setupDone;

    // The purchase flow waiting for its result.
    private int requestCode;
    /**
     * Null when no flow is waiting; handleActivityResult clears it before answering.
     */
    private OnPurchaseFinishedListener purchaseListener;

    public BillingHelper(Context ctx, String base64PublicKey) {
        publicKey = base64PublicKey;
        // Every posted task, and so every setup, inventory and consume listener, runs on the main
        // thread.
        handler = new Handler(ctx.getMainLooper());
    }

    public void startSetup(final SetupListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only in-app billing support is checked; subscription support is not.
                int response = PlayStore.isBillingSupported(ITEM_TYPE_INAPP);
                if (response != RESPONSE_OK) {
                    listener.onSetupFinished(new BillingResult(response, "Error checking for billing support."));
                    return;
                }
                setupDone = true;
                listener.onSetupFinished(new BillingResult(RESPONSE_OK, "Setup successful."));
            }
        });
    }

    /** Owned in-app purchases. SKU details are not kept, so querySkuDetails changes nothing. */
    public void queryInventoryAsync(boolean querySkuDetails, final InventoryListener listener) {
        checkSetupDone("queryInventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only in-app purchases are listed; subscriptions are not queried.
                Bundle owned = PlayStore.getPurchases(ITEM_TYPE_INAPP);
                int response = owned.getInt(RESPONSE_CODE);
                if (response != RESPONSE_OK) {
                    listener.onInventoryFinished(new BillingResult(response, "Error refreshing inventory."), null);
                    return;
                }
                ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                Inventory inventory = new Inventory();
                // The two lists are parallel: signature i belongs to purchase data i.
                for (int i = 0; i < dataList.size(); i++) {
                    String data = dataList.get(i);
                    String signature = signatureList.get(i);
                    if (!verifyPurchase(data, signature)) {
                        Log.w(TAG, "Purchase signature verification failed, not reported: " + data);
                        // A purchase that fails the check is left out, and the result still
                        // reports success.
                        continue;
                    }
                    try {
                        inventory.addPurchase(new Purchase(data, signature));
                    } catch (JSONException e) {
                        // Unparsable data is skipped the same way, with the result still OK.
                        Log.w(TAG, "Failed to parse purchase data: " + data, e);
                    }
                }
                listener.onInventoryFinished(new BillingResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String developerPayload) {
        launchFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, developerPayload);
    }

    public void launchSubscriptionFlow(Activity act, String sku, int requestCode,
                                       OnPurchaseFinishedListener listener, String developerPayload) {
        launchFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, developerPayload);
    }

    /**
     * Asks the store to show its purchase screen. The screen's answer comes back as an activity
     * result for requestCode, handed to handleActivityResult.
     */
    private void launchFlow(Activity act, String sku, String itemType, final int requestCode,
                            OnPurchaseFinishedListener listener, String developerPayload) {
        checkSetupDone("launchPurchaseFlow");
        // Only the latest flow is remembered; launching again before an answer replaces the code
        // and the listener.
        this.requestCode = requestCode;
        purchaseListener = listener;
        Log.d(TAG, "Launching buy flow for " + sku + " (" + itemType + "), request code " + requestCode);
        PlayStore.launchPurchase(act, sku, itemType, developerPayload, new PlayStore.PurchaseScreenListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Passes the code this flow was launched with; if a later launch used another
                // code, this result is ignored.
                handleActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Finishes the waiting purchase flow when requestCode is its code. Returns false for any other
     * result, which is then not billing's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no flow is waiting or the code belongs to something else, so callers
        // can hand every activity result here first.
        if (purchaseListener == null || requestCode != this.requestCode) return false;
        OnPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any answer, so a result is delivered once and the listener may start a
        // new flow.
        purchaseListener = null;

        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        // A missing response code counts as OK, which leaves the result code to decide.
        int response = data.getIntExtra(RESPONSE_CODE, RESPONSE_OK);
        Log.d(TAG, "Purchase result: resultCode " + resultCode + ", response " + response);

        // A purchase needs both to be OK. RESULT_OK with a non-zero response gives a failure
        // carrying that response, and RESULT_CANCELED gives the user-cancel code.
        if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            if (purchaseData == null || signature == null) {
                listener.onPurchaseFinished(new BillingResult(BAD_RESPONSE, "Purchase data or signature missing."), null);
                return true;
            }
            // Checked before parsing, so unverified data is never turned into a Purchase.
            if (!verifyPurchase(purchaseData, signature)) {
                Log.w(TAG, "Purchase signature verification failed: " + purchaseData);
                listener.onPurchaseFinished(new BillingResult(VERIFICATION_FAILED, "Signature verification failed."), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(purchaseData, signature);
            } catch (JSONException e) {
                Log.w(TAG, "Failed to parse purchase data: " + purchaseData, e);
                listener.onPurchaseFinished(new BillingResult(BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "Success."), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_USER_CANCELED, "User cancelled."), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    public void consumePurchase(final Purchase purchase, final PurchaseListener listener) {
        checkSetupDone("consume");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The store consumes by the purchase token; on failure the listener gets the
                // store's code.
                int response = PlayStore.consumePurchase(purchase.getToken());
                if (response == RESPONSE_OK) {
                    listener.onConsumeFinished(purchase, new BillingResult(RESPONSE_OK, "Consumed " + purchase.getSku() + "."));
                } else {
                    listener.onConsumeFinished(purchase, new BillingResult(response, "Error consuming " + purchase.getSku() + "."));
                }
            }
        });
    }

    /**
     * Throws at once on the caller's thread, before anything is posted.
     */
    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing is not set up, can't " + operation);
        }
    }

    /**
     * Parses the key on every call. A bad base64 key or signature throws IllegalArgumentException,
     * and a bad key spec or algorithm throws a GeneralSecurityException. Both give false, so no
     * purchase is reported while the key is unusable.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the purchase data string as the store
            // sent it.
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }
}
