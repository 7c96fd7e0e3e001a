package app.scene.sensors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.view.Surface;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

import app.camera.marker.UnitScene;
import app.run.AppHost;
import app.scene.detectors.OrientationProvider;
import app.sync.DataStandIn;

/**
 * J40 to J46: the sample publication pub-sensors opened from the launcher as the user opens it
 * (AppHost.step, as the start command's steps), its worlds' detectors started by the script core
 * on WORLD_LOADED; the device's input is fed (feed:...), and the trigger's event runs its action in
 * the project JSON (a dot's colour, the page's opacity).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1400dp-h1800dp")
public class SensorJobsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final DataStandIn standIn = new DataStandIn();
    private final AppHost host = new AppHost(null, null);

    @After
    public void tearDown() throws Exception {
        // Closed as the user closes it: its onDestroy stops the detectors and resets the pager's first-load state.
        if (host.units() != null) {
            host.step("back");
        }
        if (standIn.server != null) {
            standIn.stop();
        }
    }

    /** Opens pub-sensors, on its world "place" when asked, then gives the device the inputs. */
    void open(boolean place, String... inputs) throws Exception {
        standIn.start(temp.newFolder(), false);
        host.launch(null);
        host.step("open:pub-sensors");
        if (place) {
            host.step("tap:to-place");
        }
        for (String input : inputs) {
            host.step("feed:" + input);
        }
    }

    /** The colour the window shows in the middle of the unit. */
    int color(String unit) {
        View dot = (View) host.units().viewProxies.get(unit);
        View root = dot.getRootView();
        Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(window));
        Rect shown = new Rect();
        dot.getGlobalVisibleRect(shown);
        return window.getPixel(shown.centerX(), shown.centerY());
    }

    @Test
    public void shakeAdvancesTheShakeTriggerToItsMarker() throws Exception {
        open(false);
        // Drawn before the shake, the dot is drawn again in its new colour.
        color("shake-dot");
        host.step("feed:shake");
        assertEquals(0xffdc3c28, color("shake-dot"));
    }

    @Test
    public void blowingIntoTheMicrophoneRunsTheBlowTimerToItsMarker() throws Exception {
        open(false, "blow");
        assertEquals(0xff28a0dc, color("blow-dot"));
    }

    @Test
    public void aFixInsideTheGeofenceFiresItsMarker() throws Exception {
        open(true, "location:48.8700;2.2945", "location:48.8584;2.2945");
        assertEquals(0xffdc3c28, color("fence-dot"));
    }

    @Test
    public void turningTheDeviceReachesTheCompassMarker() throws Exception {
        open(false, "rotate");
        assertEquals(0xffe6b41e, color("compass-dot"));
    }

    /** With the display turned 90°, gravity is handed on in the axes the rotation matrix is turned to (−x, −y). */
    @Test
    public void gravityFollowsTheDisplayRotationAsTheRotationMatrixDoes() {
        UnitScene scene = new UnitScene();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        OrientationProvider provider = new OrientationProvider(scene.activity);
        provider.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY), new float[]{1f, 2f, 9.5f}).build());
        assertArrayEquals(new float[]{-1f, -2f, 9.5f}, provider.gravityValues, 0f);
    }

    @Test
    public void theNetworkGoingOffAndOnReachesTheHtmlUnit() throws Exception {
        open(true, "network:off");
        assertEquals(0.3f, ((View) host.units().viewProxies.get("page")).getAlpha(), 0.01f);
        host.step("feed:network:on");
        assertEquals(1f, ((View) host.units().viewProxies.get("page")).getAlpha(), 0.01f);
    }

    @Test
    public void aBeaconInRangeIsClosestAndReachesItsRangeMarker() throws Exception {
        open(true, "beacon");
        assertEquals(0xff3cb43c, color("beacon-dot"));
    }

    @Test
    public void aBleMessageWrittenToTheGattServerFiresTheObjectMarker() throws Exception {
        open(true, "ble:hi there");
        assertEquals(0xff28a0dc, color("ble-dot"));
    }
}
