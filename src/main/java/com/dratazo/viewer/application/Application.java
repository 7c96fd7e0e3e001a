package com.dratazo.viewer.application;

/**
 * The app's Application: keeps the process-wide instance that the screens read.
 */
public class Application extends android.app.Application {
    public static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
