// Stand-in for Firebase's instance id (com.google.firebase.iid.FirebaseInstanceId). The served
// firebase-iid gets its token through the Google Play services app and Google's push servers, and
// neither can be had here, so the token is a random id made once per process and kept for its
// lifetime.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
