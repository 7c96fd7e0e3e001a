package app.branch;

import a.b.b.d_2;
import a.b.b.e_2;
import a.b.b.h_2;
import a.b.b.l_2;
import a.b.b.x;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.text.TextUtils;

import app.util.AppUtils;

import org.json.JSONObject;

/**
 * Sets up d_2.v only when a non-empty branch_key string resource exists. Otherwise branchSdk stays
 * null.
 */
public class BranchInitializer {

    public static class BranchListener {
        public void onReady(final JSONObject paramsJsonObject) {
            throw new NullPointerException();
        }
    }

    public d_2 branchSdk;
    public static BranchInitializer instance;

    public BranchInitializer(Application application) {

        this.branchSdk = null;

        if(!TextUtils.isEmpty(AppUtils.getStringByName("branch_key"))) {
	        d_2.w = true;

	        // Create the shared Branch instance once and register its activity lifecycle callbacks
	        boolean live = !l_2.a(application);
	        // Creation runs only while d_2.v is null, so a later BranchInitializer reuses the
	        // existing instance and skips the key lookup.
	        if (d_2.v == null) {
	            d_2.v = new d_2(application.getApplicationContext());
	            boolean testMode = l_2.a(application);
	            l_2.a = live ? false : testMode;

	            // Lookup order: manifest metadata under branchKeyName; in test mode, the live key
	            // name as a fallback; then a string resource named branchKeyName.
	            String branchKeyName = l_2.a ? "io.branch.sdk.BranchKey.test" : "io.branch.sdk.BranchKey";
	            String branchKey = null;
	            try {
	                // 128 is PackageManager.GET_META_DATA, which is needed for metaData to be
	                // filled in.
	                ApplicationInfo applicationInfo = application.getPackageManager()
	                        .getApplicationInfo(application.getPackageName(), 128);
	                if (applicationInfo.metaData != null) {
	                    branchKey = applicationInfo.metaData.getString(branchKeyName);
	                    if (branchKey == null && l_2.a) {
	                        branchKey = applicationInfo.metaData.getString("io.branch.sdk.BranchKey");
	                    }
	                }
	            } catch (Exception ignored) {}
	            if (TextUtils.isEmpty(branchKey)) {
	                try {
	                    Resources resources = application.getResources();
	                    branchKey = resources.getString(resources.getIdentifier(branchKeyName, "string",
	                            application.getPackageName()));
	                } catch (Exception ignored) {}
	            }

	            boolean keyChanged;
	            // When no key is found, the literal "bnc_no_value" is passed in its place.
	            if (TextUtils.isEmpty(branchKey)) {
	                x.a("Warning: Please enter your branch_key in your project's Manifest file!");
	                keyChanged = d_2.v.c.C("bnc_no_value");
	            } else {
	                keyChanged = d_2.v.c.C(branchKey);
	            }
	            // The reset below runs only when that call reports a changed key.
	            if (keyChanged) {
	                d_2.v.j.clear();
	                d_2.v.g.a();
	            }
	            d_2.v.e = application.getApplicationContext();
	            d_2.w = true;
	            d_2 created = d_2.v;
	            try {
	                created.t = new e_2();
	                application.unregisterActivityLifecycleCallbacks(created.t);
	                application.registerActivityLifecycleCallbacks(created.t);
	                d_2.x_2 = true;
	            } catch (NoSuchMethodError | NoClassDefFoundError e) {
	                d_2.x_2 = false;
	                d_2.w = false;
	                x.a("BranchApp class can be used only with API level 14 or above. Please make sure your minimum API level supported is 14. If you wish to use API level below 14 consider calling getInstance(Context) instead.");
	            }
	        }

	        final d_2 branch = d_2.v;
	        if (branch != null) {
	            // Path of the preinstall campaign file, if the system defines one
	            String preInstallAppsPath = null;
	            try{
	                // SystemProperties is reached by reflection. Any failure leaves the path null
	                // and no thread is started.
	                final Class<?> kls = Class.forName("android.os.SystemProperties");
	                preInstallAppsPath = (String)kls.getMethod("get", String.class).invoke(null, "io.branch.preinstall.apps.path");
	            } catch (Exception ignored) {}
	            if (!TextUtils.isEmpty(preInstallAppsPath)) {
	                new Thread(new h_2(preInstallAppsPath, branch, application)).start();
	            }
	        }

	        // Assigned even when creation was skipped, picking up an instance made earlier.
	        this.branchSdk = d_2.v;
        }
    }

    public static synchronized BranchInitializer getInstance2() {
        if (instance == null) {
            // Built from Application.n on the first call only. Later calls return the same object.
            instance = new BranchInitializer(com.dratazo.viewer.application.Application.n);
        }
        return instance;
    }

}
