/*
 * Sends the ids passed in to the referral endpoint on a background thread, joined into one sent
 * parameter. Nothing is sent without a stored session id. If the send throws, the exception is
 * logged to Crashlytics, and the response is still read and its status logged. The result string
 * is always empty.
 */
package app.norvomex.texting.Activities;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.norvomex.texting.Misc.AppPreferences;

import shared.app.core.ApiRequest;
import shared.app.core.HttpMethod;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

class ReferralSendTask extends AsyncTask<Void, Void, String> {
    final DashboardActivity dashboard;
    final String[] ids;

    ReferralSendTask(DashboardActivity mDashboard, String[] mIds) {
        dashboard = mDashboard;
        ids = mIds;
    }

    @Override
    protected String doInBackground(Void... params) {
        ApiRequest apiRequest = new ApiRequest("https://api.messaging-service.example/referral/sent");
        // For example, ids {"a", "b"} become the value "a,b".
        apiRequest.addParam("sent", TextUtils.join(",", ids));

        String sessionId = AppPreferences.getSessionId();
        if (sessionId == null || sessionId.equals("")) {
            Log.d("DashboardActivity", "No session to send referral ids");
            return "";
        }
        try {
            apiRequest.send(HttpMethod.POST, dashboard.appContext);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        JSONObject json = apiRequest.getResponse();
        Log.d("DashboardActivity", "referral sent response: " + json.optString("status"));
        return "";
    }
}
