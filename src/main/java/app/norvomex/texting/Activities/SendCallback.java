/*
 * OkHttp callback for a send request that hands each result to the main thread. A network failure,
 * or a body that cannot be read, posts a SendFailureTask; a readable body posts a SendResponseTask
 * with its text. Both tasks reach the dialog, the activity and the request through this object.
 */
package app.norvomex.texting.Activities;

import android.app.ProgressDialog;
import android.os.Handler;

import java.io.IOException;

import app.norvomex.texting.Messages.ConversationRequest;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class SendCallback implements Callback {
    final ConvosActivity activity;
    final ProgressDialog dialog;
    final ConversationRequest request;
    Handler handler;

    SendCallback(ConvosActivity act, ProgressDialog loadingDialog, ConversationRequest req) {
        activity = act;
        dialog = loadingDialog;
        request = req;
        // Bound to the activity's main looper because OkHttp calls back on a background thread,
        // while the posted tasks touch views and dialogs.
        handler = new Handler(activity.getMainLooper());
    }

    @Override
    public void onFailure(Call call, IOException e) {
        handler.post(new SendFailureTask(this, e));
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The body is read here, off the main thread; an unreadable one counts as a failure.
        String body;
        try {
            body = response.body().string();
        } catch (IOException e) {
            onFailure(call, e);
            return;
        }
        handler.post(new SendResponseTask(this, body));
    }
}
