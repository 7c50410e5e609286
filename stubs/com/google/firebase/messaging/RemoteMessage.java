// Stand-in for Firebase's push message (com.google.firebase.messaging.RemoteMessage); Firebase is
// not served by any registry. It carries a push's data payload.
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
