/*
 * Every rating-prompt callback ends in a single SessionInfo call on the instance built from the
 * given context. Sent texts add to its count, and the prompt's visibility is passed through as a
 * boolean. onAccept either leaves the outcome to onResult, when the context is an activity, or
 * records the rating at once.
 */
package shared.app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import net.mediavrog.irr.IrrLayout;
import rating.rules.engine.SessionInfo;

/**
 * The app's glue to the rating prompt: counts sent texts in the rule engine, opens the store page
 * when the user agrees to rate, and records the user's answers so the engine stops or defers the
 * prompt.
 */
public class ChatSessionManager implements IrrLayout.OnUserActionListener, IrrLayout.OnUserDecisionListener {
    private static final String TAG = "ChatSessionManager";

    private final Context context;
    private final SessionInfo session;

    public ChatSessionManager(Context context) {
        this.context = context;
        session = new SessionInfo(context);
    }

    public SessionInfo getSession() {
        return session;
    }

    public void increment(int textsSent) {
        session.increment(textsSent);
    }

    // The result of the rating flow as a SessionInfo state; STATE_RATED once back from the store page.
    public void onResult(int state) {
        Log.d(TAG, "onResult " + state);
        session.setState(state);
    }

    public void setVisibility(int visibility) {
        // Only View.VISIBLE counts as shown; INVISIBLE and GONE both report false.
        session.setVisible(visibility == View.VISIBLE);
    }

    @Override
    public void onAccept(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        // From an activity the store page's return reports back (request 140); otherwise opening it counts.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 140);
        } else {
            // Android requires a new task when starting an activity from a non-activity context.
            // Since no result comes back on this path, the rating is recorded as soon as the store
            // page opens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            session.setState(SessionInfo.STATE_RATED);
        }
    }

    @Override
    public void onDecline(Context ctx) {
        session.setState(SessionInfo.STATE_DECLINED);
    }

    @Override
    public void onDismiss(Context ctx) {
        session.later();
    }
}
