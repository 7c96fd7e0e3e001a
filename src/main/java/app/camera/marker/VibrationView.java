package app.camera.marker;

import android.content.Context;
import android.os.Vibrator;

import app.util.AppContext;

public class VibrationView extends ComponentProxy {

    public VibrationView(Context context) {
        super(context);
    }

    /**
     * Vibrates the device with the given pattern.
     *
     * @param pattern Comma separated durations in milliseconds.
     */
    public void vibratePattern(String pattern) {
        Vibrator v = (Vibrator) AppContext.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // Without a vibrator, the pattern is never parsed.
        if (v != null && v.hasVibrator()) {
            // "100,200,300" becomes [0,100,200,300] with no repeat (-1). Entries with spaces or
            // non-numeric text make Long.parseLong throw.
            String[] svg = pattern.split(",");
            long[] patternArr = new long[svg.length + 1];

            // start without delay
            patternArr[0] = 0;
            int i = 1;
            for (String obj : svg) {
                patternArr[i++] = Long.parseLong(obj);
            }

            v.vibrate(patternArr, -1);
        }
    }
}
