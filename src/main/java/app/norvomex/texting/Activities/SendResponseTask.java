package app.norvomex.texting.Activities;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

import app.norvomex.texting.Misc.AppUtils;
import okhttp3.Response;

/**
 * Handles a send reply on the main thread.
 */
class SendResponseTask implements Runnable {
    final SendCallback owner;
    final Response response;

    SendResponseTask(SendCallback callback, Response resp) {
        owner = callback;
        response = resp;
    }

    public void run() {
        // The dialog is dismissed and the flag is cleared before parsing, so an unreadable body
        // still leaves the screen usable.
        owner.dialog.dismiss();
        owner.activity.sendingMessage = false;
        try {
            String rBody = response.body().string();
            JSONObject respObj = new JSONObject(rBody);
            // getString throws if "status" or "message" is missing, which lands in the catch
            // below. An empty message falls back to the generic alert text.
            if (respObj.getString("status").equals("error")) {
                String message = respObj.getString("message");
                if (message == null || message.equals(""))
                    message = owner.activity.getApplicationContext().getString(2131689484);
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
        }
    }
}
