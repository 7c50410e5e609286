/*
 * Posts a purchase's signed data and signature to the in-app payment endpoint on a background
 * thread, then reports the server's status to the activity through PurchaseCallback. setActivity
 * and setPurchase need to be called before execute, and execute takes the signed data first and
 * the signature second. The activity must implement PurchaseCallback, because it is cast to one.
 */
package app.norvomex.texting;

import android.app.Activity;
import android.os.AsyncTask;

import app.norvomex.texting.billing.Purchase;

import shared.app.core.Analytics;
import shared.app.core.HttpMethod;
import shared.app.core.ApiRequest;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

public class PurchaseVerifyTask extends AsyncTask<String, Void, JSONObject> {
    private Activity activity;
    private Purchase purchase;

    public void setActivity(Activity mActivity) {
        activity = mActivity;
    }

    public void setPurchase(Purchase mPurchase) {
        purchase = mPurchase;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        ApiRequest apiRequest = new ApiRequest("https://api.messaging-service.example/payment/in-app-google");
        apiRequest.addParam("signedData", params[0]);
        apiRequest.addParam("signature", params[1]);

        try {
            apiRequest.send(HttpMethod.POST, null);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return null;
        }

        return apiRequest.getResponse();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // A send that threw yields null, and the task then ends with no callback and no tracking.
        if (result == null) {
            return;
        }
        if (activity != null && purchase != null ) {
            ((PurchaseCallback)activity).onPurchaseResult(purchase, result.optString("status",""));
        }
        // The callback above runs for any status, even an empty one; tracking runs only when the
        // status is ok.
        if(!result.optString("status").equals("ok")) return;

        if(activity != null) {
            Analytics.getInstance().track("Purchase credits");
            Analytics.getInstance().logConversion("Purchase credits");
        }
    }
}
