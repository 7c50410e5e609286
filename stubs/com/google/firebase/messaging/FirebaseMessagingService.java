// Stand-in for Firebase's push receiver service
// (com.google.firebase.messaging.FirebaseMessagingService). Firebase is not served by any registry
// and no push service can reach this build, so onMessageReceived runs only when called.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
