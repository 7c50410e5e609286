/*
 * Fetches terms or privacy text from the given URL by GET and stores it in static fields, which
 * callers can read once the listener fires.
 */
package app.norvomex.texting.Misc;

import android.os.AsyncTask;

import shared.app.core.ApiRequest;
import shared.app.core.HttpMethod;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

public class TermsPrivacyTask extends AsyncTask<String, Void, JSONObject> {
    public static String termsContent;
    public static String privacyContent;

    private OnContentLoadedListener listener;

    /**
     * Optional; without a listener the content is only stored.
     */
    public void setListener(OnContentLoadedListener listener) {
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(String... urls) {
        ApiRequest request = new ApiRequest(urls[0]);

        try {
            request.send(HttpMethod.GET, null);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }

        return request.getResponse();
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        if (jsonObject == null)
            return;

        // Replies without success set to true are dropped without calling the listener.
        if (!jsonObject.optBoolean("success"))
            return;

        String type = jsonObject.optString("type");
        if (type.equals("terms")) {
            termsContent = jsonObject.optString("content");
        } else {
            type = "privacy";
            privacyContent = jsonObject.optString("content");
        }

        if (this.listener != null) {
            this.listener.onContentLoaded(type);
        }
    }

    public interface OnContentLoadedListener {
        void onContentLoaded(String type);
    }
}
