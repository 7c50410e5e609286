/*
 * Reports a referral conversion to the server off the main thread, taking the referral id and the
 * user id as the first two execute arguments. On status "ok" it blanks the stored referrer and
 * invitation id, which the getters also report as empty when unset. On failure or any other
 * status, the referral stays saved for a later try.
 */
package app.norvomex.texting.Misc;

import android.content.Context;
import android.os.AsyncTask;

import shared.app.core.ApiRequest;
import shared.app.core.HttpMethod;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

public class ReferralConvertTask extends AsyncTask<String, Void, Void> {
    private Context context;

    public ReferralConvertTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... strings) {
        final String referral_id = strings[0];
        final String user_id = strings[1];

        final ApiRequest request = new ApiRequest("https://api.sms-backend.example/referral/convert");
        request.addParam("referral_id", referral_id);
        request.addParam("user_id", user_id);

        try {
            request.send(HttpMethod.POST, context);
            final JSONObject resultObj = request.getResponse();
            if (resultObj.optString("status").equals("ok")) {
                AppPreferences.saveReferral(context, "", "");
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }

        return null;
    }
}
