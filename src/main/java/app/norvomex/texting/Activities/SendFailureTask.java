/*
 * Runs on the main thread after a send fails: it logs the exception to Crashlytics, closes the
 * progress dialog, clears the activity's sendingMessage flag and shows the generic send-error
 * alert.
 */
package app.norvomex.texting.Activities;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

import app.norvomex.texting.R;
import app.norvomex.texting.Misc.AppUtils;

class SendFailureTask implements Runnable {
    final SendCallback owner;
    final IOException error;

    SendFailureTask(SendCallback callback, IOException exception) {
        owner = callback;
        error = exception;
    }

    public void run() {
        error.printStackTrace();
        Crashlytics.logException(error);
        owner.dialog.dismiss();
        owner.activity.sendingMessage = false;
        AppUtils.showAlert(owner.activity, owner.activity.getApplicationContext().getString(R.string.error_send_message));
    }
}
