/*
 * Static methods that hand a tag and message straight to android.util.Log at verbose, debug or
 * error level.
 */
package lib.logging.core.output;

import android.util.Log;

/**
 * Log output by level, to android.util.Log.
 */
public class Logger {

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
