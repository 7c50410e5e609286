/*
 * Limits conversation-screen broadcasts to the open conversation by matching the "p" extra against
 * myNumber and "o" against otherNumber. A matching "incoming" intent adds a message and a
 * "sent-sms" intent updates a message's status, while a running load task makes the intent wait in
 * pendingIntents instead.
 */
package app.norvomex.texting.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

class IncomingMessageReceiver extends BroadcastReceiver {
    final ConvosActivity activity;

    IncomingMessageReceiver(ConvosActivity act) {
        activity = act;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String pNumber = extras.getString("p");
        String oNumber = extras.getString("o");
        String type = extras.getString("type");
        // An empty otherNumber stops processing before any match is tried; TextUtils.equals counts
        // two nulls as equal.
        if (TextUtils.isEmpty(activity.otherNumber)
                || !TextUtils.equals(pNumber, activity.myNumber)
                || !TextUtils.equals(oNumber, activity.otherNumber))
            return;
        // If a load task is not currently running,
        // process this intent immediately.
        // Otherwise, delay processing for after the task completes.
        if (activity.loadConvosTask == null) {
            // Intents whose type is neither "incoming" nor "sent-sms" are ignored.
            if (type.equals("incoming")) {
                activity.onIncomingMessage(extras);
            } else if (type.equals("sent-sms")) {
                activity.updateMessageStatus(extras);
            }
        } else {
            activity.pendingIntents.add(intent);
        }
    }
}
