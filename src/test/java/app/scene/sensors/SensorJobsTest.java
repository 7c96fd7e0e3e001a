package app.scene.sensors;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.camera.marker.WebViewHost;
import app.scene.core.Element;
import app.scene.core.Priority;
import app.scene.detectors.AudioLevelMonitor;
import app.scene.detectors.BeaconScanner;
import app.scene.detectors.DeviceOrientationListener;
import app.scene.detectors.LocationProvider;
import app.scene.detectors.NetworkProvider;
import app.scene.detectors.OrientationProvider;
import app.scene.manager.ViewProxyManager;
import app.util.AppContext;
import app.sdk.events.ActivityTracker;
import com.dratazo.sdk.external.PSCViewer;
import viewer.core.ViewerImpl;
import f.p.b.i.l.f.j2.ble.BLEDetector;

/**
 * J40 to J46: each detector and trigger wired as ViewProxyManager wires what the script core
 * creates (request, register, open, "markers", "muted", "delegates", "startSensor"); the host's
 * sensors, microphone, location, Bluetooth scan results and GATT writes are fed through
 * Robolectric's shadows, and the trigger's script event is read off evaluateScript.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {
    Application app;
    Activity activity;
    final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    ViewProxyManager vpm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.application = app;
        for (String feature : new String[] {PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_SENSOR_GYROSCOPE,
                PackageManager.FEATURE_MICROPHONE, PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_BLUETOOTH_LE}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The launcher's tracker names the foreground activity.
        ((ViewerImpl) PSCViewer.getInstance()).activityTracker = new ActivityTracker(app, activity);
        vpm = new ViewProxyManager("folder", "[{\"folders\": []}]", null) {
            @Override
            public void evaluateScript(String script, ScriptCallback callback) {
                scripts.add(script);
            }
        };
    }

    <T extends Element> T unit(String id, T unit, HashMap<String, Object> markers) {
        unit.request(vpm, id, new HashMap());
        vpm.registerViewProxy(id, unit);
        // The announcement back to the core is not what these tests check.
        scripts.remove("window.core.registerViewProxy('" + id + "')");
        unit.schedule2(Priority.IMMEDIATE);
        unit.resume();
        if (markers != null) {
            vpm.setProperty(id, "markers", markers);
            vpm.setProperty(id, "muted", false);
        }
        return unit;
    }

    void startDetector(String id, String triggerId, Number... codes) {
        HashMap<String, Object> delegates = new HashMap<>();
        delegates.put(triggerId, new ArrayList<>(Arrays.asList(codes)));
        vpm.setProperty(id, "delegates", delegates);
        vpm.invokeMethod(id, "startSensor", new ArrayList<>());
    }

    static HashMap<String, Object> marker(String name, Object data) {
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("data", data);
        HashMap<String, Object> markers = new HashMap<>();
        markers.put(name, entry);
        return markers;
    }

    static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    boolean fired(String script) {
        synchronized (scripts) {
            return scripts.contains(script);
        }
    }

    void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    SensorEvent event(Sensor sensor, long timestamp, float... values) {
        return SensorEventBuilder.newBuilder(sensor, values).setTimestamp(timestamp).build();
    }

    @Test
    public void shakeAdvancesTheShakeTriggerToItsMarker() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        unit("shake", new AccelerometerProgress(activity), marker("shaken", 0));
        unit("accelerometerDetector", new DeviceOrientationListener(activity), null);
        startDetector("accelerometerDetector", "shake", 0);

        shadowOf(sensors).sendSensorEventToListeners(event(accelerometer, 1, 1f, 2f, 9.8f));
        assertTrue(scripts.isEmpty());
        shadowOf(sensors).sendSensorEventToListeners(event(accelerometer, 2, 15f, 5f, 9.8f));
        assertTrue(scripts.toString(), fired("window.core.triggerEvent('shake', 'MARKER', ['shaken'])"));
    }

    @Test
    public void blowingIntoTheMicrophoneRunsTheBlowTimerToItsMarker() {
        grant(Manifest.permission.RECORD_AUDIO);
        unit("blow", new TimerTrigger(activity), marker("blown", 0));
        AudioLevelMonitor monitor = unit("blowDetector", new AudioLevelMonitor(activity), null);
        startDetector("blowDetector", "blow", 0);
        // The microphone reports a loud peak on every frame.
        monitor.recorder = new MediaRecorder() {
            @Override
            public int getMaxAmplitude() {
                return 30000;
            }
        };
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(scripts.toString(), fired("window.core.triggerEvent('blow', 'MARKER', ['blown'])"));
    }

    @Test
    public void aFixInsideTheGeofenceFiresItsMarkerOnce() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        unit("fence", new GeofenceTrigger(activity),
                marker("arrived", map("lat", 48.8584, "lng", "2.2945", "radius", 100, "enter", true)));
        unit("locationDetector", new LocationProvider(activity), null);
        startDetector("locationDetector", "fence", 0);

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Outside, then twice inside, a second apart.
        for (double latitude : new double[] {48.8700, 48.8585, 48.8584}) {
            shadowOf(locations).simulateLocation(fix(latitude, 2.2945));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(scripts.toString(), scripts.equals(Collections.singletonList("window.core.triggerEvent('fence', 'MARKER', ['arrived'])")));
    }

    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        location.setAccuracy(5);
        return location;
    }

    @Test
    public void theNetworkGoingOffAndOnReachesTheHtmlUnit() throws Exception {
        unit("page", new WebViewHost(activity), null);
        unit("networkDetector", new NetworkProvider(activity), null);
        startDetector("networkDetector", "page", 0);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        long end = System.nanoTime() + 10_000_000_000L;
        while (shadowOf(connectivity).getNetworkCallbacks().isEmpty() && System.nanoTime() < end) {
            Thread.sleep(10);
        }
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scripts.toString(), scripts.containsAll(Arrays.asList(
                "window.core.triggerEvent('page', 'OBJECT_OFFLINE')", "window.core.triggerEvent('page', 'OBJECT_ONLINE')")));
        assertTrue(scripts.toString(), scripts.get(scripts.size() - 1).equals("window.core.triggerEvent('page', 'OBJECT_ONLINE')"));
    }

    @Test
    public void turningTheDeviceReachesTheCompassMarker() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        for (Sensor sensor : new Sensor[] {accelerometer, magnetometer, gyroscope, ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)}) {
            shadowOf(sensors).addSensor(sensor);
        }
        unit("compass", new GyroscopeTrigger(activity), marker("quarter", 90));
        unit("motionDetector", new OrientationProvider(activity), null);
        startDetector("motionDetector", "compass", 0);

        shadowOf(sensors).sendSensorEventToListeners(event(magnetometer, 1, 20f, 5f, -40f));
        shadowOf(sensors).sendSensorEventToListeners(event(accelerometer, 2, 0f, 0f, 9.8f));
        // A turn at 1 rad/s for 2 s, in steps of 0.1 s.
        for (int step = 1; step <= 20; step++) {
            shadowOf(sensors).sendSensorEventToListeners(event(gyroscope, step * 100_000_000L, 0f, 0f, 1f));
        }
        assertTrue(scripts.toString(), fired("window.core.triggerEvent('compass', 'MARKER', ['quarter'])"));
    }

    @Test
    public void aBeaconInRangeIsClosestAndReachesItsRangeMarker() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        unit("beacon", new AccuracyRangeTrigger(activity), marker("near", map("min", 0, "max", 5)));
        vpm.setProperty("beacon", "id1", "00112233445566778899");
        vpm.setProperty("beacon", "id2", "aabbccddeeff");
        unit("beaconDetector", new BeaconScanner(activity), null);
        startDetector("beaconDetector", "beacon", 0x90, 0x107);

        byte[] eddystoneUid = {2, 1, 6, 3, 3, (byte) 0xaa, (byte) 0xfe, 0x17, 0x16, (byte) 0xaa, (byte) 0xfe, 0x00, (byte) 0xee,
                0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99,
                (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff, 0, 0};
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, eddystoneUid));
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, -60, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(scripts.toString(), fired("window.core.triggerEvent('beacon', 'DEVICE_BEACON_CLOSEST')"));
        assertTrue(scripts.toString(), fired("window.core.triggerEvent('beacon', 'MARKER', ['near'])"));
    }

    @Test
    public void aBleMessageWrittenToTheGattServerFiresTheObjectMarker() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        BLEDetector detector = unit("bleDetector", new BLEDetector(activity), null);
        String characteristicId = "0000beef-0000-1000-8000-00805f9b34fb";
        unit("ble", new BleObjectTrigger(activity), marker("hello", map("uid", characteristicId.toUpperCase())));
        vpm.setProperty("ble", "serviceID", BLEDetector.MESSAGE_SERVICE_UUID.toString());
        vpm.setProperty("ble", "characteristicIds", new ArrayList<>(Collections.singletonList(characteristicId)));
        startDetector("bleDetector", "ble", 0);

        BluetoothGattService service = new BluetoothGattService(BLEDetector.MESSAGE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(java.util.UUID.fromString(characteristicId),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        detector.gattServerCallback.onCharacteristicWriteRequest(adapter.getRemoteDevice("00:11:22:33:44:66"), 1,
                characteristic, false, false, 0, "hi there".getBytes());
        assertTrue(scripts.toString(), fired("window.core.triggerEvent('ble', 'MARKER', ['hello'])"));
    }
}
