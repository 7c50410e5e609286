// Stand-in for Firebase's token refresh service (com.google.firebase.iid.FirebaseInstanceIdService),
// which is in no served version of firebase-iid. Tokens come through the Google Play services app
// and Google's push servers, neither of which can be had here, so onTokenRefresh runs only when
// called.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
