// Stand-in for AltBeacon's LogManager (AltBeacon is not served by the registry), written from the
// app's calls: the messages go to android.util.Log.
package org.altbeacon.beacon.logging;

import android.util.Log;

public class LogManager {

    public static void v(String tag, String message, Object... args) {
        Log.v(tag, String.format(message, args));
    }

    public static void i(String tag, String message, Object... args) {
        Log.i(tag, String.format(message, args));
    }

    public static void w(String tag, String message, Object... args) {
        Log.w(tag, String.format(message, args));
    }
}
