package app.push;

import com.google.firebase.iid.FirebaseInstanceId;

import app.util.AppUtils;

import f.h.a.c.l.b0;
import f.h.a.c.l.e_2;
import f.h.a.c.l.g_2;
import f.h.a.c.l.i_2;
import f.h.c.c_2;

/**
 * Runs on a worker thread. When the listener gets a result, it stores sender id, app id and token,
 * and then creates the SNS endpoint.
 */
public class TokenRegistrationTask implements Runnable {

    public final PushManager manager;
    public final c_2 firebaseApp;
    public final String senderId;
    public final String appId;

    public TokenRegistrationTask(PushManager manager, c_2 firebaseApp, String senderId, String appId) {
        this.manager = manager;
        this.firebaseApp = firebaseApp;
        this.senderId = senderId;
        this.appId = appId;
    }

    @Override
    public void run() {
        FirebaseInstanceId instance = FirebaseInstanceId.getInstance(this.firebaseApp);
        g_2 task = instance.c();
        e_2 listener = new e_2() {
            @Override
            public void b(Object token) {
                String tokenStr = ((f.h.c.m.a_2)token).a();
                // These are stored before createEndpoint so a later register() finds them.
                // createEndpoint takes the token directly as its argument.
                AppUtils.putPref("kPSCGCMSenderId", TokenRegistrationTask.this.senderId);
                AppUtils.putPref("kPSCGCMAppId", TokenRegistrationTask.this.appId);
                AppUtils.putPref("kPSCGCMDeviceToken", tokenStr);
                TokenRegistrationTask.this.manager.createEndpoint(tokenStr);
            }
        };
        ((b0)task).d(i_2.a, listener);
    }

}
