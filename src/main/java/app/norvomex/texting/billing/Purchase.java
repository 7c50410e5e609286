/*
 * Keeps the store's raw purchase JSON and its signature unchanged, and on construction reads the
 * product id and purchase token out of that JSON.
 */
package app.norvomex.texting.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the signed purchase JSON and its signature.
 */
public class Purchase {
    private final String purchaseData;
    private final String signature;
    private final String sku;
    private final String token;

    Purchase(String purchaseData, String signature) throws JSONException {
        this.purchaseData = purchaseData;
        this.signature = signature;
        // Parsing happens in the constructor, so a malformed string or a missing productId or
        // purchaseToken throws JSONException and no Purchase is created.
        JSONObject o = new JSONObject(purchaseData);
        sku = o.getString("productId");
        token = o.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    /** The signed purchase JSON, exactly as the store sent it. */
    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }

    String getToken() {
        return token;
    }
}
