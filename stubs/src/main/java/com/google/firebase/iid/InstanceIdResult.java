package com.google.firebase.iid;

/**
 * Stand-in (see FirebaseInstanceId): the device token.
 */
public class InstanceIdResult {
    private final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
