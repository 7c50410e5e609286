// Stand-in for the Tapjoy SDK's placement (com.tapjoy.TJPlacement). The SDK is not served by any
// registry. This build has no offer network behind it, so a content request always answers
// onRequestFailure and no content ever becomes ready.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        final TJError error = new TJError(-1, "No offer network is available in this build");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFailure(TJPlacement.this, error);
            }
        });
    }

    public boolean isContentReady() {
        return false;
    }

    /**
     * Only logs here, unlike the Tapjoy SDK, which displays the placement's loaded content to the
     * user.
     */
    public void showContent() {
        Log.d("Tapjoy", "showContent " + name + ": no content to show");
    }
}
