// Stand-in for Firebase's instance id (com.google.firebase.iid.FirebaseInstanceId). Firebase is
// not served by any registry and there is no messaging service to register with, so the token is
// a random id made once per process and kept for its lifetime.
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
