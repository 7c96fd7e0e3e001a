package app.camera.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import gl.texture.BitmapGlView;
import gl.texture.EtcGlView;

/**
 * J25: an image sequence (stype sequence) stepping its frames into the GL overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class SequenceUnitTest {

    @Test
    public void playingStepsEveryFrameIntoTheOverlayAndFiresTheMarker() {
        UnitScene scene = new UnitScene();
        FrameAnimationView sequence = scene.unit("q", "{stype: 'sequence', resourceData: {urls: {data: 'seq',"
                + " metadata: {size: 10, composition: 'f%d'}}, ImageWidth: 100, ImageHeight: 100}}");
        scene.set("q", "transform", "{left: 0, top: 0, width: 200, height: 200}");
        scene.set("q", "duration", "1");
        scene.set("q", "markers", "{m: {data: 5}}");
        scene.open();

        scene.call("q", "play", "[]");
        scene.idle(1500);

        assertEquals(Arrays.asList("OBJECT_PLAYED", "MARKER m", "OBJECT_STOPED", "OBJECT_END"), scene.events("q"));
        assertEquals(9, scene.manager.getProperty("q", "frame"));
        String path = sequence.playerView instanceof BitmapGlView ? ((BitmapGlView) sequence.playerView).path : ((EtcGlView) sequence.playerView).path;
        assertTrue(path, path.matches(".*/f9\\.(png|pkm)"));
    }
}
