/*
 * Fetches a Firebase instance ID token for the given FirebaseApp and hands it to PushManager. run
 * only starts the asynchronous request. The success listener runs on the main thread, stores
 * sender id, app id and token in preferences, and then calls createEndpoint with the token. No
 * failure listener is attached, so a failed fetch stores nothing.
 */
package app.push;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.util.AppUtils;

public class TokenRegistrationTask implements Runnable {

    public final PushManager manager;
    public final FirebaseApp firebaseApp;
    public final String senderId;
    public final String appId;

    public TokenRegistrationTask(PushManager manager, FirebaseApp firebaseApp, String senderId, String appId) {
        this.manager = manager;
        this.firebaseApp = firebaseApp;
        this.senderId = senderId;
        this.appId = appId;
    }

    @Override
    public void run() {
        FirebaseInstanceId instance = FirebaseInstanceId.getInstance(this.firebaseApp);
        Task<InstanceIdResult> task = instance.getInstanceId();
        OnSuccessListener<InstanceIdResult> listener = new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult token) {
                String tokenStr = token.getToken();
                // The preferences are written before createEndpoint runs, so the token and ids are
                // stored before any endpoint request is sent.
                AppUtils.putPref("kPSCGCMSenderId", TokenRegistrationTask.this.senderId);
                AppUtils.putPref("kPSCGCMAppId", TokenRegistrationTask.this.appId);
                AppUtils.putPref("kPSCGCMDeviceToken", tokenStr);
                TokenRegistrationTask.this.manager.createEndpoint(tokenStr);
            }
        };
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, listener);
    }

}
