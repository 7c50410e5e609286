package app.norvomex.texting.Activities;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

import app.norvomex.texting.R;
import app.norvomex.texting.Misc.AppUtils;

/**
 * Handles a send reply on the main thread.
 */
class SendResponseTask implements Runnable {
    final SendCallback owner;
    final String responseBody;

    SendResponseTask(SendCallback callback, String body) {
        owner = callback;
        responseBody = body;
    }

    public void run() {
        // The dialog is dismissed and the flag is cleared before parsing, so a body that is not
        // JSON still leaves the screen usable.
        owner.dialog.dismiss();
        owner.activity.sendingMessage = false;
        try {
            JSONObject respObj = new JSONObject(responseBody);
            // A missing "message" or an empty one falls back to the generic alert text.
            if (respObj.optString("status").equals("error")) {
                String message = respObj.optString("message");
                if (message == null || message.equals(""))
                    message = owner.activity.getApplicationContext().getString(R.string.error_send_message);
                AppUtils.showAlert(owner.activity, message);
            } else {
                // Any status other than "error" counts as success. The request is queued, the
                // queue is processed, and then the next outgoing message is sent, in that order.
                owner.activity.incomingQueue.add(owner.request);
                owner.activity.processIncomingQueue();
                owner.activity.sendNextOutgoing();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            AppUtils.showAlert(owner.activity, owner.activity.getApplicationContext().getString(R.string.error_send_message));
        }
    }
}
