package app.util;

import android.app.Application;
import android.content.Context;

/**
 * Used to keep context referenced under a limited scope.
 *
 * This model is the best way to access to application, ID or build mode.
 */
public class AppContext {
    public static Application application;
    public static String appId;
    public static int debugState = -1;

    public enum BuildMode {
        Development, Production
    }

    /**
     * Get the context of app.
     *
     * Throws if the application has not been set yet.
     *
     * @return the application context
     */
    public static Application getApplication() {
        if (application == null) {
            throw new RuntimeException("Application not set yet!");
        }
        return application;
    }

    /**
     * Get the app id
     *
     * Throws if the app id has not been set yet.
     *
     * @return the app id
     */
    public static String getAppId() {
        if (appId == null) {
            throw new RuntimeException("Application not set yet!");
        }
        return appId;
    }

    /**
     * Get the current build mode
     *
     * @return the build mode enum
     */
    public static BuildMode getBuildMode() {
        if (isDevelopment()) {
            return BuildMode.Development;
        } else {
            return BuildMode.Production;
        }
    }

    /**
     * Return true or false if app is in development mode.
     *
     * Checks the MD5 of the app package name against the known development package hashes.
     *
     * @return the development state
     */
    public static Boolean isDevelopment() {
        if (debugState == -1) {
            Context context = AppContext.getApplication();
            debugState = 0;
            if (context != null) {
                String appPackageName = AppUtils.md5Hex(context.getPackageName());

                if (appPackageName != null) {
                    if (appPackageName.equals("4fade83a4b9ba7c4094ea26dc077dcf1")
                            || appPackageName.equals("8edc41cdb7988c39c573841f82a3216b")) {
                        debugState = 1;
                    }
                }
            }
        }
        return (debugState == 1);
    }
}
