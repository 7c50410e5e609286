// Stand-in for the Tapjoy SDK's entry class (com.tapjoy.Tapjoy). The SDK is not served by any
// registry, so only the members the app calls are here. Connecting has no server to reach: it
// succeeds at once, and placements report that no offer network is available (see TJPlacement).
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
    private static final String TAG = "Tapjoy";

    private static volatile boolean connected;
    private static boolean debugEnabled;
    private static Context appContext;
    private static String userId;

    public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags) {
        connect(context, sdkKey, flags, null);
    }

    /**
     * sdkKey is ignored here, while the Tapjoy SDK sends it to its servers to identify the app.
     */
    public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags,
                               final TJConnectListener listener) {
        appContext = context.getApplicationContext();
        if (debugEnabled) {
            Log.d(TAG, "connect " + flags);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                if (listener != null) {
                    listener.onConnectSuccess();
                }
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setUserID(String id) {
        setUserID(id, null);
    }

    /**
     * Always succeeds here; the Tapjoy SDK sends the id to its servers and can report
     * onSetUserIDFailure.
     */
    public static void setUserID(String id, final TJSetUserIDListener listener) {
        userId = id;
        if (debugEnabled) {
            Log.d(TAG, "user id " + userId);
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSetUserIDSuccess();
                }
            });
        }
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(appContext, name, listener);
    }
}
