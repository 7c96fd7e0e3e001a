/*
 * Writes a minimal Lottie JSON of frames 0 to 60 at 30 fps into the cache folder for "anim.zip",
 * opens a bodymovin unit whose resource points at "anim-extract/", and waits for the animation to
 * load. It then seeks from frame 0 to frame 40 and checks that the marker at frame 30 fired, and
 * that the frame and progress follow the seek.
 */
package app.camera.marker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import app.util.AssetCache;

/**
 * J24: a Lottie animation (stype bodymovin) from its cached folder, seeking across a marker.
 */
@RunWith(RobolectricTestRunner.class)
public class LottieUnitTest {

    @Test
    public void seekingPastAMarkerFiresItAndShowsTheFrame() throws Exception {
        UnitScene scene = new UnitScene();
        // Frames 0 to 60 at 30 frames a second: Lottie counts 59.99 frames, 59 here.
        File folder = AssetCache.getCacheFile("anim.zip");
        // getCacheFile gives a path only, so the folder is created before data.json is written
        // into it.
        folder.mkdirs();
        Files.write(new File(folder, "data.json").toPath(), ("{\"v\": \"5.5.2\", \"fr\": 30, \"ip\": 0, \"op\": 60,"
                + " \"w\": 100, \"h\": 100, \"assets\": [], \"layers\": []}").getBytes(StandardCharsets.UTF_8));
        AnimationLayer layer = scene.unit("a", "{stype: 'bodymovin', resources: [{id: 'animationFolder', path: 'anim-extract/'}],"
                + " properties: {animationPath: 'data.json', speed: 1, loop: 0, autoPlay: false, minSpeed: 0.5, maxSpeed: 2}}");
        scene.set("a", "transform", "{left: 0, top: 0, width: 100, height: 100}");
        scene.set("a", "markers", "{m1: {ps_type: 'marker', data: {id: 30}}}");
        scene.open();
        // Loading does not finish within a looper idle: frameCount stays 0 until then, so the loop
        // sleeps in real time and runs the looper, up to 500 rounds of 10 ms each.
        for (int i = 0; i < 500 && layer.frameCount == 0; i++) {
            Thread.sleep(10);
            scene.idle(10);
        }
        assertEquals(59, layer.frameCount);

        // Frame 40 lies past marker m1 at frame 30, so the seek crosses it.
        scene.call("a", "sendEvent", "['seek', [{frame: 40}]]");

        assertEquals(Arrays.asList("MARKER m1"), scene.events("a"));
        assertEquals(40, layer.getFrame());
        // Progress is the frame over the frame count: 40 / 59 is about 0.678.
        assertEquals(40f / 59, layer.animationView.getProgress(), 0.01f);
    }
}
