/*
 * Tracks the current activity by registering for application lifecycle callbacks at construction.
 * Creating, starting or resuming an activity stores it, and pausing clears it.
 */
package app.sdk.events;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Null between a pause and the next create, start or resume, so readers must check it before
     * use.
     */
    public Activity activity;

    public ActivityTracker(Application application, Activity activity){
        this.activity = activity;
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared on any pause, even when the paused activity is not the one stored.
        this.activity = null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }
}
