/*
 * Runs a looping timer advanced by audio-level callbacks. It publishes progress as a 0–100 time
 * value and fires time markers through the base checkTimeMarkers. Elapsed time wraps at duration,
 * and allowReplay decides whether audioHitOnly callbacks advance it.
 */
package app.scene.sensors;

import android.content.Context;
import android.content.pm.PackageManager;

import app.scene.detectors.AudioLevelListener;
import app.util.AppContext;
import app.util.AppUtils;

public class TimerTrigger extends BaseTrigger implements AudioLevelListener {

    public long elapsedTime = 0;
    /**
     * Loop length; a value of 0 disables both wrapping and progress pushes.
     */
    public long duration = 2000;
    public boolean allowReplay = true;

    public TimerTrigger(Context context) {
        super(context);
    }

    @Override
    public boolean isSupported() {
        PackageManager manager = AppContext.getApplication().getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public boolean inTimeRange(long time, long prevTime, long nextTime) {
        return AppUtils.isInRangeLong(time, prevTime, nextTime, 0, duration, -1);
    }

    @Override
    public boolean pushProgress(boolean forcePush, boolean hdWebView) {
        if (duration != 0) {
            // Integer division happens before the float conversion, so 999 of 2000 gives 49, not
            // 49.95.
            float result = (100 * elapsedTime) / duration;
            result = Math.min(Math.max(0.0f, result), 100.0f);
            return getSyncable().applyProperty("time", result, forcePush, hdWebView);
        }
        return false;
    }

    @Override
    public void onAudioLevel(long time, boolean audioHitOnly) {
        if (retainable || (audioHitOnly && !allowReplay)) return;

        // Process/push timer events
        long prevElapsed = elapsedTime;
        elapsedTime += time;
        // e.g. 1900 plus 300 with a duration of 2000 wraps to 200, and the marker check then sees
        // 200 with 1900 as the previous value.
        if (duration != 0) elapsedTime = elapsedTime % duration;
        pushProgress(false, false);
        checkTimeMarkers(elapsedTime, prevElapsed, false);
    }
}
