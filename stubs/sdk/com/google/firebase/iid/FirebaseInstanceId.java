// Stand-in for the Firebase Instance ID SDK (com.google.firebase.iid), written for this project;
// it is not the maker's code. The token is made once per install: the first getToken() call
// starts making it (a random UUID, kept in a static field) and answers null, as the real
// service did while the token was still being made; later calls return that same token.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            if (token == null) {
                token = UUID.randomUUID().toString();
                return null;
            }
            return token;
        }
    }
}
