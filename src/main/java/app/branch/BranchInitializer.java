package app.branch;

import android.app.Application;
import android.text.TextUtils;

import app.util.AppUtils;

import io.branch.referral.Branch;

import org.json.JSONObject;

/**
 * Sets up the shared Branch only when a non-empty branch_key string resource exists. Otherwise
 * branchSdk stays null.
 */
public class BranchInitializer {

    public static class BranchListener {
        public void onReady(final JSONObject paramsJsonObject) {
            throw new NullPointerException();
        }
    }

    public Branch branchSdk;
    public static BranchInitializer instance;

    public BranchInitializer(Application application) {

        this.branchSdk = null;

        if(!TextUtils.isEmpty(AppUtils.getStringByName("branch_key"))) {
	        // Create the shared Branch instance once and register its activity lifecycle callbacks
	        this.branchSdk = Branch.getAutoInstance(application);
        }
    }

    public static synchronized BranchInitializer getInstance() {
        if (instance == null) {
            // Built from Application.instance on the first call only. Later calls return the same object.
            instance = new BranchInitializer(com.dratazo.viewer.application.Application.instance);
        }
        return instance;
    }

}
