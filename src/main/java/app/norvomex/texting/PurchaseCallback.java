/*
 * Callback through which purchase verification reports a purchase and the server's status.
 */
package app.norvomex.texting;

import app.norvomex.texting.billing.Purchase;

public interface PurchaseCallback {
    public void onPurchaseResult(Purchase purchase, String status);
}
