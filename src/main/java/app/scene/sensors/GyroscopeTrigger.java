/*
 * Turns compass heading into a rotation relative to a reference and fires angle markers as the
 * rotation sweeps past them. The first non-zero heading becomes the reference. Each later heading
 * is made relative to it, shifted by half a turn, wrapped into [0, 2π), pushed as a 0–100 magnetic
 * value, then tested against the markers together with the previous relative angle held in
 * lastAngle.
 */
package app.scene.sensors;

import android.content.Context;
import android.content.pm.PackageManager;

import app.scene.detectors.MotionListener;
import app.scene.manager.ViewProxyManager;
import app.util.AppContext;
import app.util.AppUtils;

public class GyroscopeTrigger extends BaseTrigger implements MotionListener {

    public float minAngle = 0;
    public float maxAngle = 0;
    /**
     * Stays -1 until the first non-zero heading arrives; zero headings before that are dropped.
     */
    public double initialAngle = -1;
    /**
     * -1 before the first processed reading, and passed as the previous angle in the first range
     * test.
     */
    public double lastAngle = -1;

    public GyroscopeTrigger(Context context) {
        super(context);
        maxAngle = (float) Math.toRadians(360.0);
    }

    @Override
    public boolean isSupported() {
        PackageManager manager = AppContext.getApplication().getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    @Override
    public boolean inAngleRange(float angle, float prevAngle, float nextAngle) {
        return AppUtils.isInRangeFloat(angle, prevAngle, nextAngle, 0, (float) (Math.PI * 2), -1);
    }

    @Override
    public void onMotion(float movX, float movY, float heading, float accelX, float accelZ, float pitch) {
        if (retainable) return;

        // Remember the first non-zero heading as reference
        if (initialAngle == -1) {
            if (heading == 0) return;
            initialAngle = heading;
        }

        // Compute relative heading
        double relHeading = heading - initialAngle;
        if (relHeading < 0) relHeading += 2 * Math.PI;

        // Process zero orientation
        relHeading += Math.PI;
        // Adding π puts the reference direction in the middle of the range; with reference 1.0
        // rad, heading 1.0 maps to π and heading 0.5 maps to about 2.64.
        relHeading = relHeading % (2 * Math.PI);

        // Push heading value
        float headingRel = (float) (100.0 * (relHeading - minAngle) / (maxAngle - minAngle));
        headingRel = Math.min(Math.max(0.0f, headingRel), 100.0f);
        getSyncable().applyProperty("magnetic", headingRel, false, true);

        // Check markers
        float angle = (float) relHeading;
        float prevAngle = (float) lastAngle;
        for (Object obj : markers) {
            // Markers are stored in degrees and converted to radians here.
            double marker = Math.toRadians(((Number) obj).floatValue());
            if (inAngleRange((float) marker, angle, prevAngle)) {
                String value = (String) values.get(obj);
                String script = new StringBuilder("window.core.triggerEvent(")
                        .append("'").append(proxyId).append("', ")
                        .append("'MARKER'")
                        .append(", ")
                        .append("['").append(value).append("'])")
                        .toString();
                ((ViewProxyManager) manager).evaluateScript(script, null);
                if (markers.size() > 1) {
                    getSyncable().applyProperty("markers", (100 * markers.indexOf(obj)) / (float) (markers.size() - 1), false, false);
                }
                // At most one marker fires per reading.
                break;
            }
        }
        // Saved after the scan so the next reading is tested against this angle.
        lastAngle = relHeading;
    }
}
