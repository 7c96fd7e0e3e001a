package app.camera.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.scene.core.Priority;
import app.scene.detectors.CameraSessionManager;
import app.scene.manager.ViewProxyManager;
import app.util.AppContext;
import app.sdk.events.ActivityTracker;
import com.dratazo.sdk.external.PSCViewer;
import viewer.core.ViewerImpl;
import app.util.AssetCache;
import opencv.features.FeatureExtractor;

/**
 * J47: a recognizer unit whose marker image is drawn here, a camera unit that previews into it and
 * the camera detector, wired as ViewProxyManager wires them; preview frames are fed through
 * Robolectric's camera shadow into the session's camera.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkerRecognitionTest {
    static final int SIZE = 240;
    final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    Activity activity;
    ViewProxyManager vpm;
    MarkerDetector recognizer;
    Camera camera;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.application = app;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The launcher's tracker names the foreground activity.
        ((ViewerImpl) PSCViewer.getInstance()).activityTracker = new ActivityTracker(app, activity);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        vpm = new ViewProxyManager("folder", "[{\"folders\": []}]", null) {
            @Override
            public void evaluateScript(String script, ScriptCallback callback) {
                scripts.add(script);
            }
        };

        int[] pixels = new int[SIZE * SIZE];
        for (int i = 0; i < pixels.length; i++) {
            int gray = pattern(7, 20, i % SIZE, i / SIZE);
            pixels[i] = 0xff000000 | gray << 16 | gray << 8 | gray;
        }
        Bitmap marker = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        marker.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        AssetCache.initCache();
        File file = AssetCache.getCacheFile("marker.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            marker.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        CameraSessionManager detector = new CameraSessionManager(activity);
        open("cameraDetector", detector, new HashMap());
        recognizer = new MarkerDetector(activity);
        HashMap<String, Object> markerData = new HashMap<>();
        markerData.put("id", "poster");
        HashMap<String, Object> recognizerInfo = new HashMap<>();
        recognizerInfo.put("markers", new HashMap<>(Collections.singletonMap("m", new HashMap<>(Collections.singletonMap("data", markerData)))));
        recognizerInfo.put("resources", new ArrayList<>(Collections.singletonList(new ArrayList<>(Arrays.asList("poster", "marker.png")))));
        open("recognizer", recognizer, recognizerInfo);
        HashMap<String, Object> cameraInfo = new HashMap<>();
        cameraInfo.put("previewTargets", new ArrayList<>(Collections.singletonList("recognizer")));
        open("camera", new CameraContainerView(activity), cameraInfo);
        HashMap<String, Object> delegates = new HashMap<>();
        delegates.put("camera", new ArrayList<>(Collections.singletonList(0)));
        vpm.setProperty("cameraDetector", "delegates", delegates);
        vpm.invokeMethod("cameraDetector", "startSensor", new ArrayList<>());

        long end = System.nanoTime() + 20_000_000_000L;
        while ((recognizer.matcher == null || ((FeatureExtractor) recognizer.matcher).listener == null) && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, ((FeatureExtractor) recognizer.matcher).images.size());
        camera = ReflectionHelpers.getField(detector.sessions.values().iterator().next(), "camera");
    }

    void open(String id, app.scene.core.Element unit, HashMap info) {
        unit.request(vpm, id, info);
        vpm.registerViewProxy(id, unit);
        unit.schedule2(Priority.IMMEDIATE);
        unit.resume();
    }

    /** Square blocks, each of a gray hashed from the seed and its place. */
    static int pattern(int seed, int block, int x, int y) {
        int h = (x / block) * 73856093 ^ (y / block) * 19349663 ^ seed * 83492791;
        h = (h ^ (h >>> 13)) * 0x5bd1e995;
        return (h ^ (h >>> 15)) & 0xff;
    }

    /** An NV21 preview frame: gray, with a pattern at (60, 40). */
    byte[] frame(int seed, int block) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                nv21[(y + 40) * size.width + x + 60] = (byte) pattern(seed, block, x, y);
            }
        }
        return nv21;
    }

    void waitForMatching() throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L;
        while (recognizer.executor.getCompletedTaskCount() < 1 && System.nanoTime() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void aFrameShowingTheMarkerFiresItsMarkerEvent() throws Exception {
        shadowOf(camera).invokePreviewCallback(frame(7, 20));
        waitForMatching();
        assertTrue(scripts.toString(), scripts.contains("window.core.triggerEvent('recognizer', 'MARKER', ['poster'])"));
    }

    @Test
    public void aFrameWithoutTheMarkerFiresNothing() throws Exception {
        shadowOf(camera).invokePreviewCallback(frame(3, 13));
        waitForMatching();
        assertFalse(scripts.toString(), scripts.toString().contains("MARKER"));
    }
}
