// Stand-in for Firebase's push receiver service
// (com.google.firebase.messaging.FirebaseMessagingService). The served firebase-messaging does its
// work through the Google Play services app on the device and Google's push servers, and neither
// can be had here, so onMessageReceived runs only when called.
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
