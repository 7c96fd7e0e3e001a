/*
 * Fires marker events when the device location enters, leaves or stays inside configured circular
 * regions. loadValues maps each region map (lat, lng, optional radius, enter, exit) to its marker
 * name. onLocation tests every region against each fix and records per-marker inside state in
 * insideState, so enter and exit fire only on a transition. clear detaches and forgets that state.
 */
package app.scene.sensors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import app.scene.detectors.LocationListener;
import app.scene.manager.ViewProxyManager;
import app.util.AppContext;
import app.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GeofenceTrigger extends BaseTrigger implements LocationListener {

    /**
     * Maps a marker name to whether the last fix was inside its region; a missing entry counts as
     * outside.
     */
    public HashMap<String, Boolean> insideState = new HashMap<String, Boolean>();

    public GeofenceTrigger(Context context) {
        super(context);
    }

    @Override
    public void loadValues(HashMap<String, Object> properties) {
        if (properties != null && properties.size() > 0) {
            for (String key : properties.keySet()) {
                Map<String, Object> property = (HashMap<String, Object>) properties.get(key);
                Map<String, Object> values = (HashMap<String, Object>) property.get("data");
                this.values.put(values, key);
            }
        } else {
            values = new HashMap<Object, Object>();
        }
        // Left unsorted, because onLocation walks values directly.
        markers = new ArrayList<Object>(CollectionUtils.keys(values));
    }

    @Override
    public boolean isSupported() {
        PackageManager manager = AppContext.getApplication().getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    @Override
    public void clear() {
        detach();
        insideState = new HashMap<String, Boolean>();
    }

    @Override
    public void onLocation(Location location) {
        // Every region is tested on each fix, so more than one marker can fire per call.
        for (Object obj : values.keySet()) {
            Map<String, Object> region = (HashMap<String, Object>) obj;

            Object tempLatitude = region.get("lat");
            Object tempLongitude = region.get("lng");

            double latitude, longitude;
            // -1 marks a coordinate that is missing or neither a String nor a Number, and such
            // regions are skipped.
            latitude = longitude = -1;
            if (tempLatitude instanceof String) {
                // Coordinates may arrive either as strings or as numbers.
                latitude = Double.parseDouble((String) tempLatitude);
            } else if (tempLatitude instanceof Number) {
                latitude = ((Number) tempLatitude).doubleValue();
            }

            if (tempLongitude instanceof String) {
                longitude = Double.parseDouble((String) tempLongitude);
            } else if (tempLongitude instanceof Number) {
                longitude = ((Number) tempLongitude).doubleValue();
            }

            // Process checkins/checkouts
            if (latitude != -1 && longitude != -1) {
                Location loc = new Location(location.getProvider());
                loc.setLatitude(latitude);
                loc.setLongitude(longitude);

                Boolean withinZone;
                Boolean isInside = insideState.get((String) values.get(obj));
                isInside = (isInside != null) ? isInside : false;

                // enter and exit default to false unless given as Booleans.
                Boolean enableEnter = false;
                Object tempEnter = region.get("enter");
                if (tempEnter != null && tempEnter instanceof Boolean) {
                    enableEnter = (Boolean) tempEnter;
                }

                Boolean enableExit = false;
                Object tempExit = region.get("exit");
                if (tempExit != null && tempExit instanceof Boolean) {
                    enableExit = (Boolean) tempExit;
                }

                double radius = -1;
                Object tempRadius = region.get("radius");
                if (tempRadius instanceof String) {
                    radius = Double.parseDouble((String) tempRadius);
                } else if (tempRadius instanceof Number) {
                    radius = ((Number) tempRadius).doubleValue();
                }
                // Falls back to the detectionDistance entry of data when the region gives no
                // radius.
                radius = (radius != -1) ? radius : ((Number) data.get("detectionDistance")).doubleValue();

                // The test is strict, so a distance equal to the radius counts as outside;
                // Location.distanceTo measures in meters.
                withinZone = location.distanceTo(loc) < radius;
                // Three cases fire. With neither enter nor exit set, every fix inside fires. With
                // enter set, the first fix inside after being outside fires. With exit set, the
                // first fix outside after being inside fires. e.g. with enter only and radius 100,
                // fixes at 50, 80 and 150 meters fire once, at 50.
                if ((withinZone && !enableEnter && !enableExit) || (withinZone && enableEnter && !isInside) || (!withinZone && enableExit && isInside)) {
                    String script = new StringBuilder("window.core.triggerEvent(")
                            .append("'").append(proxyId).append("', ")
                            .append("'MARKER'")
                            .append(", ")
                            .append("['").append(values.get(obj)).append("'])")
                            .toString();
                    ((ViewProxyManager) manager).evaluateScript(script, null);
                }
                // Updated after the check, so the next fix is compared against this one.
                insideState.put((String) values.get(obj), withinZone);
            }
        }
    }
}
