/*
 * Turns accelerometer readings into a looping progress value. Each reading whose total force is
 * above 1.3 g moves progress forward by about 33 ms inside a window of windowMs. The new value is
 * then published as a 0–100 "time" property, and time markers between the old and new positions
 * are checked. inTimeRange and pushProgress both read windowMs, so changing it rescales both.
 */
package app.scene.sensors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;

import app.scene.detectors.OrientationListener;
import app.util.AppContext;
import app.util.AppUtils;

public class AccelerometerProgress extends BaseTrigger implements OrientationListener {

    public long progress = 0;
    public long windowMs = 2000;

    public AccelerometerProgress(Context context) {
        super(context);
    }

    @Override
    public boolean isSupported() {
        return AppContext.getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    @Override
    public boolean inTimeRange(long test, long recordTimestamp, long currentTimestamp) {
        return AppUtils.isInRangeLong(test, recordTimestamp, currentTimestamp, 0, windowMs, -1);
    }

    @Override
    public void onOrientationChanged(float x, float y, float z) {
        // Readings are ignored while retainable is set, so progress stays where it is.
        if (this.retainable) return;

        // gravity is around 9.8, we count as a shake every gesture at least 1.3x gravity
        float g = SensorManager.GRAVITY_EARTH;
        float gX = x / g;
        float gY = y / g;
        float gZ = z / g;

        // Check G-Force
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce > 1.3f) {
            long timestampBeforeModification = progress;

            // advance by a step of about 1/30 s, wrapping inside the window
            progress = (long) (progress + 33.333336F);
            // With the default 2000 ms window, 1980 advances to 2013 and wraps to 13.
            progress = progress % windowMs;

            pushProgress(false, false);
            checkTimeMarkers(progress, timestampBeforeModification, false);
        }
    }

    /**
     * Set progress in the data
     */
    @Override
    public boolean pushProgress(boolean notifyAll, boolean shouldFillArray) {
        // Converts progress to a percent of the window and clamps it to 0–100; for example, 500 of
        // 2000 gives 25.
        return this.getSyncable().applyProperty("time", Math.min(Math.max(0.0F, (progress * 100.0F) / windowMs), 100.0F), notifyAll, shouldFillArray);
    }

    @Override
    public void reportValue(String name, float value, boolean fireEvent) {

    }
}
