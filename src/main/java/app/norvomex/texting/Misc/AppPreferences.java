/*
 * Keeps the session id, own phone number, user id and push token in static fields that mirror the
 * private "App-Preference" SharedPreferences file, and reads the referral values straight from
 * that file. loadPreferences fills the cache from disk, so the static getters return null until it
 * has run in the process. Each setter updates the cached field first and then queues the disk
 * write with apply, so a read right after a set sees the new value even before it reaches disk.
 */
package app.norvomex.texting.Misc;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private static String sessionId;
    private static String myPhoneNo;
    private static String userId;
    private static String fcmToken;

    public static String getFcmToken() {
        return fcmToken;
    }

    public static String getMyPhoneNo() {
        return myPhoneNo;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String getUserId() {
        return userId;
    }

    /**
     * Every key defaults to null, so a value never saved, or one cleared by a null set, comes back
     * as null.
     */
    public static void loadPreferences(final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("App-Preference", Context.MODE_PRIVATE);
        sessionId = preferences.getString("SessionID", null);
        myPhoneNo = preferences.getString("MyPhoneNo", null);
        userId = preferences.getString("UserID", null);
        fcmToken = preferences.getString("fcm_token", null);
    }

    public static void setMyPhoneNo(final Context context, final String value) {
        myPhoneNo = value;

        final SharedPreferences preferences = context.getSharedPreferences("App-Preference", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("MyPhoneNo", value);
        editor.apply();
    }

    public static void setSessionId(final Context context, final String value) {
        sessionId = value;

        final SharedPreferences preferences = context.getSharedPreferences("App-Preference", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // A null value removes the key, as the logout listener does, so the next loadPreferences
        // reads null again.
        editor.putString("SessionID", value);
        editor.apply();
    }

    public static void setUserId(final Context context, final String value) {
        userId = value;

        final SharedPreferences preferences = context.getSharedPreferences("App-Preference", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("UserID", value);
        editor.apply();
    }

    /**
     * These two values are not cached in static fields; they are only read back through
     * getInvitationId and getReferrer.
     */
    public static void saveReferral(final Context context, final String referer, final String invid) {
        context.getSharedPreferences("App-Preference", Context.MODE_PRIVATE)
                .edit()
                .putString("referrer", referer)
                .putString("invid", invid)
                .apply();
    }

    public static String getInvitationId(final Context context) {
        // Defaults to the empty string, which is also what a completed referral conversion writes,
        // so empty means none either way.
        return context.getSharedPreferences("App-Preference", Context.MODE_PRIVATE)
                .getString("invid", "");
    }

    public static String getReferrer(final Context context) {
        return context.getSharedPreferences("App-Preference", Context.MODE_PRIVATE)
                .getString("referrer", "");
    }

    public static void setFcmToken(Context context, String token) {
        fcmToken = token;

        context.getSharedPreferences("App-Preference", Context.MODE_PRIVATE)
                .edit()
                .putString("fcm_token", token)
                .apply();
    }
}
