// Stand-in for Firebase's FirebaseInstanceId, because Firebase Cloud Messaging (Google Play
// services and Google's servers) can't be had here. Hands out a locally made token and keeps it
// until deleteInstanceId().
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** Returns the current token, making a new one if there is none. */
    public synchronized String getToken() {
        if (token == null) {
            token = "token-" + UUID.randomUUID();
        }
        return token;
    }

    /** Forgets the current token; the next getToken() makes a new one. */
    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
