package app.branch;

import a.b.b.d_2;
import a.b.b.g_2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Hands session parameters to the listener. They are never null: an empty JSONObject is used when
 * none are available.
 */
public class SessionCallback implements d_2.e_2 {

    public final BranchInitializer initializer;
    public final BranchInitializer.BranchListener callback;

    public SessionCallback(BranchInitializer initializer, BranchInitializer.BranchListener callback) {
        this.initializer = initializer;
        this.callback = callback;
    }

    @Override
    public void a(JSONObject paramsJsonObject, g_2 branchError) {

        // If the error wasn't null
        if(branchError!=null){

            // Error -118: read the session params once the running init is done
            if(branchError.b== -118) {

                // Wait till init successfully, at most 2.5 seconds
                d_2 branch = this.initializer.branchSdk;
                // The wait is skipped when already INITIALISED and is capped at 2500 ms. The
                // stored parameters are read either way, even after a timeout.
                CountDownLatch latch = branch.q_2 = new CountDownLatch(1);
                try {
                    if (branch.l != d_2.j_2.INITIALISED) {
                        latch.await(2500, TimeUnit.MILLISECONDS);
                    }
                } catch (InterruptedException ignored) {
                }
                JSONObject sessionParams = branch.f(branch.c.y("bnc_session_params"));
                branch.q_2 = null;
                paramsJsonObject = sessionParams;
            }
        }

        // Listeners always receive a JSONObject, never null.
        if (paramsJsonObject == null) paramsJsonObject = new JSONObject();

        if(this.callback != null) this.callback.onReady(paramsJsonObject);
    }

}
