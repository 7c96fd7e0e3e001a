/*
 * Keeps named apps in one static map, locked on that map for every lookup, add and removal.
 */
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the push/analytics services' app (their library is not served here): named apps
 * made from options, kept until deleted.
 */
public class FirebaseApp {
    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(String name, FirebaseOptions options) {
        this.name = name;
        this.options = options;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (apps) {
            if (apps.containsKey(name)) {
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            }
            FirebaseApp app = new FirebaseApp(name, options);
            apps.put(name, app);
            return app;
        }
    }

    public static FirebaseApp getInstance(String name) {
        synchronized (apps) {
            FirebaseApp app = apps.get(name);
            if (app == null) {
                throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
            }
            return app;
        }
    }

    /**
     * Firebase also marks the app deleted, so its getOptions then throws; this stub only drops the
     * name, and getOptions still answers.
     */
    public void delete() {
        synchronized (apps) {
            apps.remove(name);
        }
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
