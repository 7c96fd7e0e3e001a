package com.dratazo.viewer.application;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dratazo.sdk.external.PSCViewer;
import com.gospelurbain.radio.R;

import app.branch.BranchInitializer;
import app.sync.Prefs;
import app.util.AppUtils;

/**
 * The app's Application: keeps the process-wide instance that the screens read, and sets up the
 * viewer, the preferences and the link client when the process starts.
 */
public class Application extends android.app.Application {
    public static Application instance;
    /**
     * The same object as instance, read where the screens navigate.
     */
    public static Application navigator;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        navigator = this;
        PSCViewer.setApplication(this);
        Prefs.init();
        BranchInitializer.getInstance();
    }

    /**
     * @return the foreground activity, else this application
     */
    public Context getContext() {
        Activity activity = AppUtils.getForegroundActivity();
        return activity != null ? activity : this;
    }

    /**
     * @return the version name shown in the channel hub, null when the package can't be read
     */
    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The icon of a channel that names none of its own ("psc-default"): the app's logo.
     */
    public Drawable getDefaultChannelIcon() {
        return AppUtils.loadDrawable(R.drawable.image_logo_custom);
    }

    /**
     * Ends the app: every activity of its task is finished.
     */
    public void close() {
        Activity activity = AppUtils.getForegroundActivity();
        if (activity != null) {
            activity.finishAffinity();
        }
    }

    /**
     * Leaves the app from its first screen: the task goes to the background and keeps its state.
     */
    public void goBack() {
        Activity activity = AppUtils.getForegroundActivity();
        if (activity != null) {
            activity.moveTaskToBack(true);
        }
    }
}
