/*
 * Sends the app's analytics calls through one eagerly created shared instance and writes each as a
 * debug log line tagged Analytics. init is static and only logs the package name; nothing is kept
 * between calls.
 */
package shared.app.core;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * The app's analytics. No analytics service is named, so sessions, events, screens,
 * properties and conversions are written to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static final Analytics instance = new Analytics();

    public static Analytics getInstance() {
        return instance;
    }

    public static void init(Context context) {
        Log.d(TAG, "init " + context.getPackageName());
    }

    public void start(Context context) {
        // start and stop log the context's simple class name, so a start and stop from the same
        // screen log the same name.
        Log.d(TAG, "start " + context.getClass().getSimpleName());
    }

    public void stop(Context context) {
        Log.d(TAG, "stop " + context.getClass().getSimpleName());
    }

    public void track(String event) {
        Log.d(TAG, "event " + event);
    }

    public void trackWithProperties(String event, Map<String, String> properties) {
        Log.d(TAG, "event " + event + " " + properties);
    }

    public void logStep(String screen) {
        Log.d(TAG, "screen " + screen);
    }

    public void setProperty(String name, String value) {
        Log.d(TAG, "property " + name + "=" + value);
    }

    public void logConversion(String event) {
        Log.d(TAG, "conversion " + event);
    }
}
