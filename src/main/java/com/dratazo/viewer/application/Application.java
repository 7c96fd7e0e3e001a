package com.dratazo.viewer.application;

import app.sync.Prefs;

/**
 * The app's Application: keeps the process-wide instance that the screens read.
 */
public class Application extends android.app.Application {
    public static Application instance;
    /**
     * The same object as instance, read where a plain android.app.Application is wanted.
     */
    public static android.app.Application n;
    /**
     * The same object as instance, read where the screens navigate.
     */
    public static Application navigator;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        n = this;
        navigator = this;
        Prefs.init();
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
}
