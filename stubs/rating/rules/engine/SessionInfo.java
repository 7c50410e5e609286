// Stand-in for the rule engine of the rating library net.mediavrog.irr, which is not served by any
// registry. It keeps its counts in SharedPreferences and shows the rating prompt once the app has
// started MIN_APP_STARTS times and MIN_TEXTS_SENT texts were sent, unless the user declined or went
// to the store page; "Later" puts the prompt off for LATER_APP_STARTS more starts.
package rating.rules.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.List;

public class SessionInfo {
    public static final int STATE_OPEN = 0;
    public static final int STATE_DECLINED = 1;
    public static final int STATE_RATED = 2;

    private static final String PREFS = "irr-session-info";
    private static final String KEY_APP_STARTS = "app_starts";
    private static final String KEY_TEXTS_SENT = "texts_sent";
    private static final String KEY_STATE = "state";
    private static final String KEY_PROMPT_AT_STARTS = "prompt_at_starts";

    private static final int MIN_APP_STARTS = 5;
    private static final int MIN_TEXTS_SENT = 3;
    private static final int LATER_APP_STARTS = 5;

    private final SharedPreferences prefs;
    private final List<DataSetObserver> observers = new ArrayList<>();
    private boolean visible = true;
    private boolean showing;

    public SessionInfo(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        showing = evaluate();
    }

    public static void countAppStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_APP_STARTS, prefs.getInt(KEY_APP_STARTS, 0) + 1).apply();
    }

    public void increment(int textsSent) {
        prefs.edit().putInt(KEY_TEXTS_SENT, prefs.getInt(KEY_TEXTS_SENT, 0) + textsSent).apply();
        resume();
    }

    public void setState(int state) {
        prefs.edit().putInt(KEY_STATE, state).apply();
        resume();
    }

    public void later() {
        prefs.edit().putInt(KEY_PROMPT_AT_STARTS, prefs.getInt(KEY_APP_STARTS, 0) + LATER_APP_STARTS).apply();
        resume();
    }

    // Hides or allows the prompt for the life of this engine; the counts are kept.
    public void setVisible(boolean visible) {
        this.visible = visible;
        resume();
    }

    public boolean shouldShow() {
        return showing;
    }

    // Observers hear onChanged when the show/hide decision changes.
    public void registerObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    // Reads the counts again (other engines may have changed them) and tells observers of a change.
    public void resume() {
        boolean show = evaluate();
        if (show != showing) {
            showing = show;
            for (DataSetObserver observer : observers) {
                observer.onChanged();
            }
        }
    }

    private boolean evaluate() {
        int appStarts = prefs.getInt(KEY_APP_STARTS, 0);
        return visible
                && prefs.getInt(KEY_STATE, STATE_OPEN) == STATE_OPEN
                && appStarts >= prefs.getInt(KEY_PROMPT_AT_STARTS, MIN_APP_STARTS)
                && prefs.getInt(KEY_TEXTS_SENT, 0) >= MIN_TEXTS_SENT;
    }
}
