/*
 * Common base for sensor triggers. It maps marker keys to marker names, publishes progress values
 * through a SynchroPropertyUpdater, and sends events to the page by evaluating
 * window.core.triggerEvent scripts through the ViewProxyManager. Subclasses override isSupported,
 * the range tests and pushProgress. The base range tests return false, so checkTimeMarkers fires
 * nothing unless inTimeRange is overridden. loadValues must run before any marker check, because
 * it builds the markers list that those checks walk.
 */
package app.scene.sensors;

import android.content.Context;

import app.animation.property.SynchroPropertyUpdater;
import app.camera.marker.ComponentProxy;
import app.scene.manager.ViewProxyManager;
import app.trigger.api.SyncableTrigger;
import app.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared base that holds the sorted marker list and the lazily created syncable. It reports
 * unsupported on resume, on leaving retention and on attach.
 */
public class BaseTrigger extends ComponentProxy implements SyncableTrigger {

    /**
     * Created on the first getSyncable call, so read it through that method rather than through
     * the field.
     */
    public SynchroPropertyUpdater syncable = null;
    /**
     * Bit flags that subclasses test; zero means no axis is locked, and OrientationTrigger's
     * marker check then requires both axes to match.
     */
    public int lockFlags = 0;
    /**
     * Keys of values as sorted by loadValues; a marker's index in this list sets the markers
     * percentage.
     */
    public List markers = new ArrayList();

    public BaseTrigger(Context context) {
        super(context);
    }

    @Override
    public void loadValues(HashMap<String, Object> properties) {
        if (properties != null && properties.size() > 0) {
            for (String key : properties.keySet()) {
                Map<String, Object> property = (HashMap<String, Object>) properties.get(key);
                Object values = property.get("data");
                // Inverted lookup: the data value becomes the key and the property key becomes the
                // marker name, so duplicate data values keep only the later key.
                this.values.put(values, key);
            }
        } else {
            values = new HashMap<Object, Object>();
        }

        markers = new ArrayList<Object>(CollectionUtils.keys(values));
        // Numeric ascending order; every data value must be a Number, or the comparator throws
        // ClassCastException.
        Collections.sort(markers, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Number n1 = (Number) o1;
                Number n2 = (Number) o2;
                double diff = n1.doubleValue() - n2.doubleValue();
                return (diff < 0) ? -1 : (diff > 0) ? 1 : 0;
            }
        });
    }

    /**
     * Base default; subclasses replace it with the feature checks that reportUnsupported consults.
     */
    public boolean isSupported() {
        return true;
    }

    /**
     * Never matches in the base; triggers with angle markers override it.
     */
    public boolean inAngleRange(float angle, float prevAngle, float nextAngle) {
        return false;
    }

    /**
     * Never matches in the base, so checkTimeMarkers fires only when a subclass overrides this.
     */
    public boolean inTimeRange(long time, long prevTime, long nextTime) {
        return false;
    }

    /**
     * Does nothing in the base; BleObjectTrigger overrides it to forward values to its device.
     */
    public void reportValue(String key, float value, boolean audioHitOnly) {

    }

    public SynchroPropertyUpdater getSyncable() {
        if (syncable == null) {
            syncable = new SynchroPropertyUpdater(this);
        }
        return syncable;
    }

    @Override
    public void setRetainable(Boolean retainable) {
        // The old state is read before super updates the field, so the event fires only on a
        // true-to-false change while active and in the foreground.
        boolean wasRetainable = this.retainable;
        super.setRetainable(retainable);

        if (this.active && foreground && wasRetainable && !retainable) {
            reportUnsupported();
        }
    }

    @Override
    public void resume() {
        super.resume();

        if (this.active && !retainable) {
            reportUnsupported();
        }
    }

    @Override
    public void attach() {
        super.attach();

        if (foreground && !retainable) {
            reportUnsupported();
        }
    }

    public boolean pushProgress(boolean forcePush, boolean hdWebView) {
        return false;
    }

    /**
     * Triggers unsupported event.
     */
    public final void reportUnsupported() {
        // Sends the event only when the capability is missing; a supported trigger stays silent.
        if (!isSupported()) {
            String script = new StringBuilder("window.core.triggerEvent(")
                    .append("'").append(proxyId).append("', ")
                    .append("'OBJECT_UNSUPPORTED')")
                    .toString();
            ((ViewProxyManager) manager).evaluateScript(script, null);
        }
    }

    public boolean checkTimeMarkers(long elapsedTime, long prevElapsed, boolean audioHitOnly) {
        for (Object obj : markers) {
            double time = ((Number) obj).doubleValue();
            // Marker values are multiplied by 1000 before the test, so a marker of 1.5 is tested
            // at 1500 against the elapsed times.
            if (inTimeRange((long) (time * 1000), elapsedTime, prevElapsed)) {
                String value = (String) values.get(obj);
                String script = new StringBuilder("window.core.triggerEvent(")
                        .append("'").append(proxyId).append("', ")
                        .append("'MARKER'")
                        .append(", ")
                        .append("['").append(value).append("'])")
                        .toString();
                ((ViewProxyManager) manager).evaluateScript(script, null);

                if (markers.size() > 1) {
                    // The marker's position as a percentage of the sorted list; audioHitOnly is
                    // passed as the force flag.
                    getSyncable().applyProperty("markers", (100 * markers.indexOf(obj)) / (float) (markers.size() - 1), audioHitOnly, false);
                }
                // Stops at the first marker in range, so one call fires at most one marker even if
                // the step crossed several.
                return true;
            }
        }
        return false;
    }
}
