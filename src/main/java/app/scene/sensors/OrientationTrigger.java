/*
 * Maps device tilt to x and y values from 0 to 100 and fires markers placed at X/Y angle pairs.
 * Two listeners feed it. onOrientationChanged integrates deltas into posX and posY. onMotion uses
 * absolute angles: one accelerometer angle when mode is 2, otherwise movX and movY. Both respect
 * lockFlags. checkMarkers tests each marker against the current and last raw angles held in
 * lastRawX and lastRawY. Integer.MAX_VALUE there means no reading yet, and detach restores that
 * value.
 */
package app.scene.sensors;

import android.content.Context;
import android.content.pm.PackageManager;

import app.scene.detectors.MotionListener;
import app.scene.detectors.OrientationListener;
import app.scene.manager.ViewProxyManager;
import app.util.AppContext;
import app.util.AppUtils;
import app.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class OrientationTrigger extends BaseTrigger implements MotionListener, OrientationListener {

    /**
     * Angle bounds in radians that define 0 and 100 for each axis; the defaults are -20 to 20
     * degrees for X and -5 to 60 degrees for Y.
     */
    public float maxY, minY;
    public float maxX, minX;

    public float lastRawX, lastRawY;
    /**
     * Accumulated position from orientation deltas, kept within 20 times the bounds.
     */
    public float posX = 0, posY = 0;

    /**
     * When true, the mixed path in onMotion skips pushing x and y but still checks markers.
     */
    public boolean wasStable = false;
    /**
     * 2 selects accelerometer parallax in onMotion; any other value uses the mixed path.
     */
    public int mode = 1;


    public OrientationTrigger(Context context) {
        super(context);
        // Sentinel meaning no previous reading.
        lastRawX = lastRawY = Integer.MAX_VALUE;
        minX = (float) Math.toRadians(-20);
        maxX = (float) Math.toRadians(20);
        minY = (float) Math.toRadians(-5);
        maxY = (float) Math.toRadians(60);
    }

    @Override
    public void loadValues(HashMap<String, Object> properties) {
        if (properties != null && properties.size() > 0) {
            for (String key : properties.keySet()) {
                Map<String, Object> property = (HashMap<String, Object>) properties.get(key);
                Object values = property.get("data");
                this.values.put(values, key);
            }
        } else {
            values = new HashMap<Object, Object>();
        }
        markers = new ArrayList<Object>(CollectionUtils.keys(values));
        // Markers are [x, y] lists in degrees, sorted by x then y, so [10,5] comes before [10,30],
        // which comes before [20,0].
        Collections.sort(markers, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                ArrayList a1 = (ArrayList) o1;
                ArrayList a2 = (ArrayList) o2;
                double val1A = ((Number) a1.get(0)).doubleValue();
                double val2A = ((Number) a2.get(0)).doubleValue();
                double val1B = ((Number) a1.get(1)).doubleValue();
                double val2B = ((Number) a2.get(1)).doubleValue();
                double diff = (val1A == val2A) ? val1B - val2B : val1A - val2A;
                return (diff < 0) ? -1 : (diff > 0) ? 1 : 0;
            }
        });
    }

    @Override
    public boolean isSupported() {
        PackageManager manager = AppContext.getApplication().getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE) &&
                manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    public boolean checkMarkers(float x, float y, boolean audioHitOnly) {
        if (retainable) return false;
        for (Object obj : markers) {
            Object markerXObj = ((ArrayList) obj).get(0);
            float markerX = (float) Math.toRadians(((Number) markerXObj).doubleValue());

            Object markerYObj = ((ArrayList) obj).get(1);
            float markerY = (float) Math.toRadians(((Number) markerYObj).doubleValue());
            // Each axis is tested with the current and last raw angle over a span of -180 to 180
            // degrees.
            boolean inXRange = AppUtils.isInRangeFloat(markerX, x, lastRawX, (float) Math.toRadians(-180.0), (float) Math.toRadians(180.0), -1);
            boolean inYRange = AppUtils.isInRangeFloat(markerY, y, lastRawY, (float) Math.toRadians(-180.0), (float) Math.toRadians(180.0), -1);

            // Bit 1 locks X, bit 2 locks Y
            if ((lockFlags == 0 && inXRange && inYRange) ||
                    ((lockFlags & 1) != 0 && inYRange) ||
                    ((lockFlags & 2) != 0 && inXRange)) {
                String value = (String) values.get(obj);
                String script = new StringBuilder("window.core.triggerEvent(")
                        .append("'").append(proxyId).append("', ")
                        .append("'MARKER'")
                        .append(", ")
                        .append("['").append(value).append("'])")
                        .toString();
                ((ViewProxyManager) manager).evaluateScript(script, null);

                if (markers.size() > 1) {
                    // The hit marker's percentage position in the sorted list; audioHitOnly is
                    // passed through as the force flag.
                    getSyncable().applyProperty("markers", (100 * markers.indexOf(obj)) / (float) (markers.size() - 1), audioHitOnly, false);
                }
                // The first hit wins, and the true result tells the mixed path in onMotion to
                // advance its last raw angles.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onOrientationChanged(float dx, float dy, float dz) {
        if (retainable) return;

        posX += dx / 10;
        posY += dy / 10;

        // Clamped to 20 times each bound; with the defaults, X stays within about -6.98 to 6.98
        // radians.
        posX = Math.min(Math.max(posX, 20.0f * minX), 20.0f * maxX);
        posY = Math.min(Math.max(posY, 20.0f * minY), 20.0f * maxY);

        // Process lock flags
        if ((lockFlags & 1) == 0) {
            // Position as a percentage of the widened range, then inverted, so posX at the lower
            // bound gives 100 and at the upper bound gives 0.
            float tx = (100 * (posX - (minX * 20.0f))) / ((maxX * 20.0f) - (minX * 20.0f));
            tx = Math.min(Math.max(0.0f, 100.0f - tx), 100.0f);
            getSyncable().applyProperty("x", tx, false, true);
        }

        if ((lockFlags & 2) == 0) {
            float ty = (100 * (posY - (minY * 20.0f))) / ((maxY * 20.0f) - (minY * 20.0f));
            ty = Math.min(Math.max(0.0f, 100.0f - ty), 100.0f);
            getSyncable().applyProperty("y", ty, false, true);
        }
    }

    @Override
    public void onMotion(float movX, float movY, float heading, float accelX, float accelZ, float pitch) {
        // The first reading seeds the last raw angles so the first range test has a start point.
        if (lastRawX == Integer.MAX_VALUE || lastRawY == Integer.MAX_VALUE) {
            lastRawX = movX;
            lastRawY = movY;
        }

        // While retained, the last raw angles keep tracking, so no marker fires later for motion
        // that happened in the meantime.
        if (retainable) {
            lastRawX = movX;
            lastRawY = movY;
            return;
        }

        if (mode == 2) {
            // Exclusive parallax mode
            float angle = (float) Math.atan2(accelZ, accelX);
            if (lastRawX == Integer.MAX_VALUE || lastRawY == Integer.MAX_VALUE) {
                lastRawX = lastRawY = angle;
            }

            // Not inverted here; e.g. angle 0 with the default bounds gives 50.
            float posX = 100.0f * (angle - minX) / (maxX - minX);
            posX = Math.min(Math.max(0.0f, posX), 100.0f);
            getSyncable().applyProperty("x", posX, false, true);

            checkMarkers(angle, angle, false);
            // On this path the last angles advance on every reading.
            lastRawX = angle;
            lastRawY = angle;

            return;
        }

        // Normal (mixed) mode
        if (!wasStable) {
            // Process lock flags
            if ((lockFlags & 1) == 0) {
                // e.g. movX 0 with the default X bounds gives 50, and movX of 10 degrees gives 75,
                // which becomes 25 after inversion.
                float tx = 100.0f * (movX - minX) / (maxX - minX);
                tx = Math.min(Math.max(0.0f, 100.0f - tx), 100.0f);
                getSyncable().applyProperty("x", tx, false, true);
            }

            if ((lockFlags & 2) == 0) {
                float ty = 100.0f * (movY - minY) / (maxY - minY);
                // Y is not inverted here, so movY at minY gives 0.
                ty = Math.min(Math.max(0.0f, ty), 100.0f);
                getSyncable().applyProperty("y", ty, false, true);
            }
        }

        // Check markers
        if (checkMarkers(movX, movY, false)) {
            // The last raw angles advance only after a marker fires, so without a hit the next
            // test still compares against the angles of the last hit or the first reading.
            lastRawX = movX;
            lastRawY = movY;
        }
    }

    @Override
    public void detach() {
        super.detach();
        // Back to the sentinel, so the next motion reading seeds them again after reattach.
        lastRawX = Integer.MAX_VALUE;
        lastRawY = Integer.MAX_VALUE;
    }

}
