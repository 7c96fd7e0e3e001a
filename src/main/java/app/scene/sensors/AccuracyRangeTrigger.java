/*
 * Turns beacon distance readings into an accuracy percentage and into range-based marker events
 * for a script-side proxy. loadValues maps each range map (with min and max) to its marker key and
 * sorts the ranges by min, then by max. onRanged stores the distance, pushes accuracy through the
 * shared syncable, then scans the sorted ranges for the first one that contains the distance.
 * lastMarker is the state that keeps one range from firing twice in a row. isNear sends a
 * closest-beacon event whenever the trigger is not retained.
 */
package app.scene.sensors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.scene.detectors.BeaconListener;
import app.scene.manager.ViewProxyManager;
import app.util.AppContext;
import app.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class AccuracyRangeTrigger extends BaseTrigger implements BeaconListener {

    public String name = null;
    public String description = null;
    /**
     * Distance that maps to 100 percent in pushProgress; any distance at or above it is clamped to
     * 100.
     */
    public double maxAccuracy = 20;
    /**
     * -1 means no reading yet, and pushProgress pushes nothing until onRanged sets a real value.
     */
    public double currentDistance = -1;
    public String lastMarker = null;

    public AccuracyRangeTrigger(Context context) {
        super(context);
    }

    @Override
    public void loadValues(HashMap<String, Object> properties) {
        if (properties != null && properties.size() > 0) {
            for (String key : properties.keySet()) {
                Map<String, Object> property = (HashMap<String, Object>) properties.get(key);
                Map<String, Object> values = (HashMap<String, Object>) property.get("data");
                // The lookup is inverted: each range map is the key and the property key is the
                // marker name. Two properties with equal range maps collapse into one entry, and
                // the later put wins.
                this.values.put(values, key);
            }
        } else {
            // With no properties, values is reset, so markers ends up empty and onRanged never
            // fires.
            values = new HashMap<Object, Object>();
        }
        markers = new ArrayList<Object>(CollectionUtils.keys(values));

        // Sorts ascending by min, with ties broken by max; e.g. {min 0, max 5} comes before {min
        // 0, max 10}, which comes before {min 2, max 4}. onRanged takes the first match in this
        // order.
        Collections.sort(markers, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                HashMap m1 = (HashMap) o1;
                HashMap m2 = (HashMap) o2;
                double diff1 = ((Number) m1.get("min")).doubleValue() - ((Number) m2.get("min")).doubleValue();
                if (diff1 == 0) diff1 = ((Number) m1.get("max")).doubleValue() - ((Number) m2.get("max")).doubleValue();
                return (diff1 < 0) ? -1 : (diff1 > 0) ? 1 : 0;
            }
        });
    }

    @Override
    public boolean isSupported() {
        int versionCode = Build.VERSION.SDK_INT;
        if (versionCode < Build.VERSION_CODES.LOLLIPOP) return false;

        return AppContext.getApplication().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public void onRanged(double distance) {
        // A retained trigger ignores readings entirely, so currentDistance keeps its old value.
        if (retainable) return;

        currentDistance = distance;
        // Accuracy is pushed before the markers are checked, so it updates even when no range
        // matches.
        pushProgress(false, false);

        // Check markers
        distance = currentDistance;
        if (retainable) return;
        for (Object obj : markers) {
            Map<String, Object> range = (HashMap<String, Object>) obj;
            double min = ((Number) range.get("min")).doubleValue();
            double max = ((Number) range.get("max")).doubleValue();
            // The test is half-open: a distance of exactly 5.0 matches [5,10), not [0,5).
            if (distance >= min && distance < max) {
                String marker = (String) values.get(obj);
                // Fires only on a change of range, so staying inside one range emits its marker
                // once. detach and stop clear lastMarker so it can fire again.
                if (!marker.equals(lastMarker)) {
                    String script = new StringBuilder("window.core.triggerEvent(")
                            .append("'").append(proxyId).append("', ")
                            .append("'MARKER'")
                            .append(", ")
                            .append("['").append(marker).append("'])")
                            .toString();
                    ((ViewProxyManager) manager).evaluateScript(script, null);

                    if (markers.size() > 1) {
                        // The marker's position as a percentage of the sorted list; with 3 ranges,
                        // index 1 gives 100*1/2 = 50. It is skipped for a single range, where the
                        // divisor would be zero.
                        getSyncable().applyProperty("markers", (100 * markers.indexOf(obj)) / (float) (markers.size() - 1), false, false);
                    }
                    lastMarker = marker;
                }
                // Only the first containing range counts, even if later ranges overlap it. When no
                // range contains the distance, lastMarker is kept, so re-entering the same range
                // does not fire again.
                break;
            }
        }
    }

    @Override
    public boolean pushProgress(boolean forcePush, boolean hdWebView) {
        if (currentDistance != -1) {
            // e.g. a distance of 5 with maxAccuracy 20 gives 25; a negative reading clamps to 0.
            double accuracy = (100 * currentDistance) / maxAccuracy;
            accuracy = Math.min(Math.max(0.0, accuracy), 100.0);
            return getSyncable().applyProperty("accuracy", (float) accuracy, forcePush, hdWebView);
        }
        return false;
    }

    @Override
    public String getIdentifierOne() {
        return name;
    }

    @Override
    public boolean isNear(double distance) {
        if (retainable) return false;

        String script = new StringBuilder("window.core.triggerEvent(")
                .append("'").append(proxyId).append("', ")
                .append("'DEVICE_BEACON_CLOSEST')")
                .toString();
        ((ViewProxyManager) manager).evaluateScript(script, null);
        // Returns true whenever the event was sent; a retained trigger returns false and sends
        // nothing.
        return true;
    }

    public void detach() {
        super.detach();
        lastMarker = null;
    }

    @Override
    public String getIdentifierTwo() {
        return description;
    }

    public void stop() {
        // Clears foreground, which BaseTrigger's attach and setRetainable check before reporting
        // unsupported.
        foreground = false;
        lastMarker = null;
    }

}
