/*
 * Feeds accelerometer readings, remapped for the display rotation, to attached OrientationListener
 * views. The constructor fixes the rotation and finds the sensor, start and stop register and
 * unregister this listener, and onSensorChanged remaps and dispatches each reading.
 */
package app.scene.detectors;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Surface;

import app.scene.manager.ViewProxyManager;
import app.util.AppUtils;
import app.scene.core.Element;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

public class DeviceOrientationListener extends BaseSensorListener {

    public SensorManager sensorManager;
    public Sensor sensor;
    public int rotation;
    public DeviceOrientationListener(Context context) {
        super(context);

        // The rotation is read once here and never refreshed, so a later rotation change is not
        // reflected. The context is used when it is the activity type checked; otherwise the
        // foreground activity is.
        Activity activity;
        if (context instanceof PSCProjectFolderActivity) {
            activity = (PSCProjectFolderActivity)context;
        } else {
            activity = AppUtils.getForegroundActivity();
        }
        rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    @Override
    public void start() {
        listening = true;

        // Without an accelerometer, start only sets the flag and no readings arrive.
        if (sensorManager != null && sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void stop() {
        listening = false;

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // z passes through unchanged. At ROTATION_90 a raw (1, 2, 9.8) becomes (2, 1, 9.8), and at
        // ROTATION_0 it becomes (-1, -2, 9.8); any other rotation value keeps the raw axes.
        switch (rotation) {
            case Surface.ROTATION_0:
                x = -event.values[0];
                y = -event.values[1];
                break;
            case Surface.ROTATION_90:
                x = event.values[1];
                y = event.values[0];
                break;
            case Surface.ROTATION_180:
                y = -event.values[1];
                break;
            case Surface.ROTATION_270:
                x = -event.values[1];
                y = -event.values[0];
                break;
        }

        // Each reading goes to every attached OrientationListener view under the map's keys; null
        // and detached views are skipped.
        for (String eventKey : dataMap.keySet()) {
            Element v = ((ViewProxyManager) manager).getViewProxy(eventKey);

            if (v != null && v instanceof OrientationListener) {
                if (!v.isAttached()) {
                    continue;
                }
                ((OrientationListener) v).onOrientationChanged(x, y, z);
            }
        }
    }
}
