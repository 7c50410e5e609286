/*
 * Posts a push token to the server in the background and, once back on the main thread, caches it
 * through AppPreferences only when the reply has status "ok". setContext must be called before
 * execute, since both the request and the caching step use that context. Unlike the token service,
 * it sends without checking for a session.
 */
package app.norvomex.texting.Misc;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import shared.app.core.ApiRequest;
import shared.app.core.HttpMethod;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

public class SaveTokenTask extends AsyncTask<String, Void, JSONObject> {
    private Context context;
    private String token;

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        token = strings[0];

        Log.d("SaveFCMTokenTask", "doInBackground: sending token: " + token);

        final ApiRequest request = new ApiRequest("https://api.sms-backend.example/set/token/android");
        request.addParam("regId", token);

        try {
            request.send(HttpMethod.POST, context);
            return request.getResponse();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }

        // A failed request yields null, which onPostExecute ignores.
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        if (jsonObject == null)
            return;

        if (jsonObject.optString("status").equals("ok")) {
            AppPreferences.setFcmToken(context, token);
        }
    }
}
