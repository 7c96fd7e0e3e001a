package app.branch;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

/**
 * Hands session parameters to the listener. They are never null: an empty JSONObject is used when
 * none are available.
 */
public class SessionCallback implements Branch.BranchReferralInitListener {

    public final BranchInitializer initializer;
    public final BranchInitializer.BranchListener callback;

    public SessionCallback(BranchInitializer initializer, BranchInitializer.BranchListener callback) {
        this.initializer = initializer;
        this.callback = callback;
    }

    @Override
    public void onInitFinished(JSONObject paramsJsonObject, BranchError branchError) {

        // If the error wasn't null
        if(branchError!=null){

            // Error -118: read the session params once the running init is done
            if(branchError.getErrorCode()== -118) {

                // Wait till init successfully, at most 2.5 seconds
                paramsJsonObject = this.initializer.branchSdk.getLatestReferringParamsSync();
            }
        }

        // Listeners always receive a JSONObject, never null.
        if (paramsJsonObject == null) paramsJsonObject = new JSONObject();

        if(this.callback != null) this.callback.onReady(paramsJsonObject);
    }

}
