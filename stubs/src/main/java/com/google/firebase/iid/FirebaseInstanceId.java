package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

/**
 * Stand-in for the push service's device registration (not reachable here): the token of an app
 * is made from its sender id and application id, so the same app always gets the same token.
 */
public class FirebaseInstanceId {
    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return new FirebaseInstanceId(app);
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(new InstanceIdResult("token-" + app.getOptions().getGcmSenderId() + "-" + app.getOptions().getApplicationId()));
    }
}
