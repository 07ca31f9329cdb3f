/*
 * Stand-in for Firebase's instance id (a Google push service, not rebuilt here): a token made on this device.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Random for each run and never null; Firebase's token can be null.
     */
    public String getToken() {
        return token;
    }
}
