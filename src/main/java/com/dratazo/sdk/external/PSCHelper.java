/*
 * Groups lazily created helper singletons that forward to app utilities for threads, resources,
 * appearance colors, notifications, logging and activities. Each accessor is static synchronized
 * and creates its helper on first call. Because the backing fields are public, they can also be
 * assigned directly, which bypasses the accessor.
 */
package com.dratazo.sdk.external;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import app.appearance.AppearanceColors;
import app.util.AppContext;
import app.util.AppUtils;
import app.util.NotificationHelper;
import app.util.ThreadUtils;

import java.util.concurrent.TimeUnit;

public class PSCHelper {

    public static PSCThreadHelper threadHelper = null;

    /**
     * Static synchronized accessors all lock the PSCHelper class, so concurrent first calls create
     * only one instance and every accessor shares that one lock.
     */
    public static synchronized PSCThreadHelper THREAD() {
        if (threadHelper == null) {
            threadHelper = new PSCThreadHelper();
        }

        return threadHelper;
    }

    public static class PSCThreadHelper {

        public void runOnUiThread(Runnable runnable) {
            ThreadUtils.runOnUiThread(runnable);
        }

        public void runOnBackgroundThread(Runnable runnable) {
            // Queued with no delay, so it runs as soon as an executor thread is free.
            ThreadUtils.scheduledExecutor.execute(runnable);
        }

        public void runOnBackgroundThread(Runnable runnable, long delayInMs) {
            // The delay is in milliseconds, so 500 runs the task about half a second later on the
            // shared scheduled executor.
            ThreadUtils.scheduledExecutor.schedule(runnable, delayInMs, TimeUnit.MILLISECONDS);
        }
    }

    public static PSCResourceHelper resourceHelper = null;

    public static synchronized PSCResourceHelper RESOURCE() {
        if (resourceHelper == null) {
            resourceHelper = new PSCResourceHelper();
        }

        return resourceHelper;
    }

    public static class PSCResourceHelper {

        /**
         * Returns null when there is no application context or when the lookup throws, for example
         * for an unknown id, so callers must handle null.
         */
        public String getString(int id) {
            String result = null;
            Context context = AppContext.getApplication();
            if (context != null) {
                try {
                    result = context.getResources().getString(id);
                } catch(Exception e) {
                }
            }

            return result;
        }

        public Drawable loadDrawable(int id) {
            return AppUtils.loadDrawable(id);
        }

        public void tintDrawable(Drawable drawable, int color) {
            AppUtils.tintDrawable(drawable, color);
        }

        public void tintMenuIcons(Activity activity, Menu menu, int color) {
            AppUtils.tintMenuIcons(activity, menu, color);
        }
    }

    public static PSCAppearanceHelper appearanceHelper = null;

    public static synchronized PSCAppearanceHelper APPEARANCE() {
        if (appearanceHelper == null) {
            appearanceHelper = new PSCAppearanceHelper();
        }

        return appearanceHelper;
    }

    public enum PSCAppearanceColor {
        PRIMARY, SECONDARY, ACCENT
    }

    public static class PSCAppearanceHelper {

        public int getColor(PSCAppearanceColor type) {
            return AppearanceColors.getInstance().getColor(type);
        }

        public void setColor(PSCAppearanceColor type, int color) {
            // Stores the color under its enum key in the shared AppearanceColors map, so later
            // getColor calls go through that same instance.
            AppearanceColors.getInstance().colors.put(type, color);
        }

    }
    public static PSCLogHelper logHelper = null;

    public static synchronized PSCLogHelper LOG() {
        if (logHelper == null) {
            logHelper = new PSCLogHelper();
        }

        return logHelper;
    }

    /**
     * Has no members, so LOG() only returns an empty object.
     */
    public static class PSCLogHelper {
    }

    public static PSCNotificationHelper notificationHelper = null;

    public static synchronized PSCNotificationHelper NOTIFICATION() {
        if (notificationHelper == null) {
            notificationHelper = new PSCNotificationHelper();
        }

        return notificationHelper;
    }

    public enum PSCNotificationType {
        Warning, Success, Notify, Error
    }

    public static class PSCNotificationHelper {

        public void show(Activity activity, PSCNotificationType type, String text, int duration, ViewGroup root, View.OnClickListener listener) {
            NotificationHelper.show(activity, type, text, duration, root, listener);
        }

        public void removeForActivity(Activity activity) {
            NotificationHelper.removeForActivity(activity);
        }
    }
    public static PSCActivityHelper activityHelper = null;

    public static synchronized PSCActivityHelper ACTIVITY() {
        if (activityHelper == null) {
            activityHelper = new PSCActivityHelper();
        }

        return activityHelper;
    }

    /**
     * Has no members, so ACTIVITY() only returns an empty object.
     */
    public static class PSCActivityHelper {
    }

    /**
     * Unlike the other helpers, this one has no lazy accessor, so it stays null unless something
     * assigns it.
     */
    public static PSCDeviceHelper deviceHelper;

    public static class PSCDeviceHelper {
    }

}
