// Stand-in for Firebase's push message (com.google.firebase.messaging.RemoteMessage). The served
// firebase-messaging works through the Google Play services app and Google's push servers, and
// neither can be had here. It carries a push's data payload.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
