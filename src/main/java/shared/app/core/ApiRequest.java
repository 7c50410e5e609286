/*
 * Builds and sends one HTTP request, then keeps the reply body as text for getResponse to parse.
 * Params collected by addParam are URL-encoded once in send and placed in the query string or a
 * UTF-8 form body, depending on the method. For codes of 400 and up the reply is read from the
 * error stream. Calls go addParam, then send, then getResponse; send blocks on network I/O, so on
 * Android it cannot run on the main thread.
 */
package shared.app.core;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One request to the backend. Params go in the query string for GET and in a form body for
 * POST; with a Context the stored session id is sent as "session_id".
 */
public class ApiRequest {
    private static final String TAG = "ApiRequest";
    private static final int TIMEOUT_MS = 25000;

    private final String url;
    private final List<String[]> params = new ArrayList<>();
    /**
     * Raw reply text from the last send; null before any send, or when no body stream was
     * available.
     */
    private String response;

    public ApiRequest(String url) {
        this.url = url;
    }

    public void addParam(String key, String value) {
        params.add(new String[]{key, value});
    }

    public void send(HttpMethod method, Context context) throws Exception {
        // Works on a copy, so the session id is added for this send only and repeated sends don't
        // pile up session_id params.
        List<String[]> all = new ArrayList<>(params);
        if (context != null) {
            String sessionId = context.getSharedPreferences("App-Preference", Context.MODE_PRIVATE)
                    .getString("SessionID", "");
            // A missing or empty stored id sends no session_id at all.
            if (sessionId != null && !sessionId.isEmpty()) {
                all.add(new String[]{"session_id", sessionId});
            }
        }
        String query = encode(all);

        String target = url;
        if (method == HttpMethod.GET && !query.isEmpty()) {
            // Joins with & when the URL already has a query: a?x=1 plus y=2 gives a?x=1&y=2.
            target = url + (url.contains("?") ? "&" : "?") + query;
        }
        Log.d(TAG, method + " " + url);

        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            if (method == HttpMethod.POST) {
                byte[] body = query.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Fixed-length streaming sends the known byte count as Content-Length without
                // buffering the body.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            int code = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream for error codes, so the error stream is
            // read instead. That stream can be null, which leaves response null.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response = in == null ? null : read(in);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The reply body as JSON, or null when there was none or it is not a JSON object.
     */
    public JSONObject getResponse() {
        if (response == null || response.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            Log.w(TAG, "Reply is not JSON: " + e.getMessage());
            return null;
        }
    }

    private static String encode(List<String[]> pairs) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String[] pair : pairs) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(pair[0], "UTF-8"));
            sb.append('=');
            // Null values are sent as empty strings. URLEncoder form-encodes, so a value of hi A
            // goes out as hi+A.
            sb.append(URLEncoder.encode(pair[1] == null ? "" : pair[1], "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
