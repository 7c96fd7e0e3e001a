/*
 * Base for the detectors here: it holds the event-key map and a listening flag, and its start and
 * stop are overridden by subclasses, with detach calling stop first.
 */
package app.scene.detectors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import app.camera.marker.ComponentProxy;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseSensorListener extends ComponentProxy implements SensorEventListener {

    /**
     * Subclasses look up each key as a view proxy; setDataMap stores the caller's map itself, not
     * a copy.
     */
    public HashMap<String, ArrayList<Number>> dataMap = new HashMap<String, ArrayList<Number>>();
    public boolean listening = false;

    public BaseSensorListener(Context context) {
        super(context);
    }

    public void setDataMap(HashMap dataMap) {
        this.dataMap = dataMap;
    }

    public void start() {
        listening = true;
    }

    public void stop() {
        listening = false;
    }

    @Override
    public void detach() {
        // stop runs before super.detach so sensors are released first.
        stop();
        super.detach();
    }

    // SensorEventListener
    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
