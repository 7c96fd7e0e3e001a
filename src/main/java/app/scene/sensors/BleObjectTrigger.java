/*
 * Bridges a Bluetooth LE device, reached through the manager's bleDetector proxy, to the page.
 * Outgoing values go through reportValue, which marks the syncable as pending and sends the
 * formatted value to the detector. Incoming data arrives in handleMessage by code: 0 is a sensor
 * value, 1 a marker, 2 online state and 3 pairing state. Marker keys are normalized UUID strings
 * mapped to property keys. enabled holds the last online state and is replayed as an event when
 * retention ends.
 */
package app.scene.sensors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import f.p.b.i.l.f.j2.ble.BLEDetector;
import f.p.b.i.l.f.j2.ble.BleDataListener;
import app.scene.manager.ViewProxyManager;
import app.util.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BleObjectTrigger extends BaseTrigger implements BleDataListener {

    /**
     * Fetched lazily from the manager's viewProxies; while it is still null, each getDetector call
     * looks it up again.
     */
    public BLEDetector detector = null;
    public ArrayList<UUID> uuids = null;
    /**
     * The last online state received with code 2; it starts as true.
     */
    public Boolean enabled = true;
    public String objectId;

    public BleObjectTrigger(Context context) {
        super(context);
    }

    @Override
    public boolean isSupported() {
        int versionCode = Build.VERSION.SDK_INT;

        if (versionCode < Build.VERSION_CODES.LOLLIPOP) return false;

        // The platform feature and the detector's own check must both pass; a missing detector
        // counts as unsupported.
        return AppContext.getApplication().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getDetector() != null && getDetector().isBleSupported();


    }

    @Override
    public String getServiceUuid() {
        return objectId;
    }

    @Override
    public ArrayList<UUID> getCharacteristicUuids() {
        return uuids;
    }

    @Override
    public void loadValues(HashMap<String, Object> properties) {
        if (properties != null && properties.size() > 0) {
            for (String key : properties.keySet()) {
                try {
                    Map<String, Object> property = (HashMap<String, Object>) properties.get(key);
                    Map<String, Object> values = (HashMap<String, Object>) property.get("data");
                    String uid = (String) values.get("uid");
                    // Parsing the UUID and printing it back normalizes the text to the form
                    // handleMessage looks up. An invalid uid is logged and that property is
                    // skipped.
                    this.values.put(UUID.fromString(uid).toString(), key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // markers is left as it was here; this trigger looks markers up in values by UUID
            // instead.
            values = new HashMap<Object, Object>();
        }
    }

    // Called on retainable value change
    @Override
    public void setRetainable(Boolean retainable) {
        boolean wasRetainable = this.retainable;
        super.setRetainable(retainable);

        if (this.active && foreground && wasRetainable && !retainable) {
            // After the base class has had its chance to report unsupported, the same transition
            // replays the stored online state as an event.
            handleMessage(2, null, enabled);
        }
    }

    public BLEDetector getDetector() {
        if (detector == null) {
            detector = (BLEDetector) ((ViewProxyManager) manager).viewProxies.get("bleDetector");
        }
        return detector;
    }

    @Override
    public boolean handleMessage(int what, String mac, Object value) {
        if(!retainable && what == 0) {
            // Sensor value for the given key
            getSyncable().pending = false;
            // Here mac carries the property key, and value must be a Float.
            getSyncable().applyProperty(mac, (Float)value, false, false);
        } else if(!retainable && what == 1) {
            // Marker reached
            Object marker = values.get(mac);
            // Keys with no mapped marker are ignored.
            if (marker != null) {
                String script = new StringBuilder("window.core.triggerEvent(")
                        .append("'").append(proxyId).append("', ")
                        .append("'MARKER'")
                        .append(", ")
                        .append("['").append(marker).append("'])")
                        .toString();
                ((ViewProxyManager) manager).evaluateScript(script, null);
            }
        } else if (what == 2) {
            // Object online state
            if (!retainable) {
                String event = (Boolean) value ? "OBJECT_ONLINE" : "OBJECT_OFFLINE";
                String script = new StringBuilder("window.core.triggerEvent(")
                        .append("'").append(proxyId).append("', ")
                        .append("'").append(event).append("')")
                        .toString();

                ((ViewProxyManager) manager).evaluateScript(script, null);
            }
            // Stored even while retained, so the replay in setRetainable uses the latest state.
            enabled = (Boolean) value;
        } else if (what == 3) {
            // Pairing state
            String event = (Boolean) value ? "OBJECT_PAIR_CONNECTED" : "OBJECT_PAIR_DISCONNECTED";
            // Pairing events are sent whether or not the trigger is retained.
            String script = new StringBuilder("window.core.triggerEvent(")
                    .append("'").append(proxyId).append("', ")
                    .append("'").append(event).append("')")
                    .toString();

            ((ViewProxyManager) manager).evaluateScript(script, null);
        }
        // Returns false for every code.
        return false;
    }

    @Override
    public void reportValue(String key, float value, boolean audioHitOnly) {
        if (retainable) return;

        // Set before forwarding. handleMessage clears it when a sensor value (code 0) arrives.
        getSyncable().pending = true;
        try {
            // Only keys that parse as a UUID are forwarded; any other key throws and is logged,
            // and pending stays true.
            UUID uid = UUID.fromString(key);
            if (getDetector() != null) {
                // The key is lowercased, and the value is sent as text with eight decimals in the
                // English locale, e.g. 0.5 becomes 0.50000000.
                getDetector().sendMessage(key.toLowerCase(), String.format(Locale.ENGLISH, "%.8f", value), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean pushProgress(boolean forcePush, boolean hdWebView) {
        // Progress is never pushed for this trigger; values arrive through handleMessage instead.
        return false;
    }
}
