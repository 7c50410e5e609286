/*
 * Reacts to push token refreshes by posting a new token to the server, and caches it only after
 * the server answers with status "ok". A token equal to the cached one is not resent, so a failed
 * post is retried on the next refresh. The comparison uses the static cache, so it only sees the
 * stored token once AppPreferences.loadPreferences has run.
 */
package app.norvomex.texting.Misc;

import android.util.Log;

import shared.app.core.ApiRequest;
import shared.app.core.HttpMethod;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FirebaseInstanceID";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        String savedToken = AppPreferences.getFcmToken();

        if (refreshedToken == null) {
            return;
        }

        if (savedToken == null || !refreshedToken.equals(savedToken)) {
            sendRegistrationToServer(refreshedToken);
        }
    }

    private void sendRegistrationToServer(final String token) {
        ApiRequest request = new ApiRequest("https://api.sms-backend.example/set/token/android");
        request.addParam("regId", token);
        final String sessionId = AppPreferences.getSessionId();
        // Without a logged-in session, the token is neither sent nor cached.
        if (sessionId == null || sessionId.equals("")) {
            Log.d(TAG, "No session to save regId");
            return;
        }

        try {
            request.send(HttpMethod.POST, getApplicationContext());
            JSONObject resultObj = request.getResponse();
            if (resultObj.optString("status").equals("ok")) {
                AppPreferences.setFcmToken(this, token);
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }
    }
}
