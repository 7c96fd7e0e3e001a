/*
 * Tests sequence units built with UnitScene. Frames named by the composition pattern are stepped
 * into the unit's GL view, which is either a BitmapGlView or an EtcGlView, so the test reads the
 * path of whichever one was made. The second test links the sequence's frames to a timer's time
 * through the synchroListener unit, so setting a frame moves the timer.
 */
package app.camera.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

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
        // size 10 with composition f%d gives frames f0 to f9.
        FrameAnimationView sequence = scene.unit("q", "{stype: 'sequence', resourceData: {urls: {data: 'seq',"
                + " metadata: {size: 10, composition: 'f%d'}}, ImageWidth: 100, ImageHeight: 100}}");
        scene.set("q", "transform", "{left: 0, top: 0, width: 200, height: 200}");
        // A 1 s duration with idle(1500) lets the whole pass play and end.
        scene.set("q", "duration", "1");
        scene.set("q", "markers", "{m: {data: 5}}");
        scene.open();

        scene.call("q", "play", "[]");
        scene.idle(1500);

        // The marker at frame 5 fires between play and stop, and the end event follows the stop.
        assertEquals(Arrays.asList("OBJECT_PLAYED", "MARKER m", "OBJECT_STOPED", "OBJECT_END"), scene.events("q"));
        // After a full pass the frame is the last index, size − 1 = 9.
        assertEquals(9, scene.manager.getProperty("q", "frame"));
        String path = sequence.playerView instanceof BitmapGlView ? ((BitmapGlView) sequence.playerView).path : ((EtcGlView) sequence.playerView).path;
        // The extension is png or pkm, depending on which view type was made.
        assertTrue(path, path.matches(".*/f9\\.(png|pkm)"));
    }

    /** An endless sequence's linked progress covers one pass; a sequence of one frame shows it. */
    @Test
    public void anEndlessSequenceSyncsOnePassAndASingleFrameShows() {
        UnitScene scene = new UnitScene();
        // The synchroListener unit holds the links set below.
        scene.manager.createViewProxy("synchroListener", new HashMap<>());
        scene.unit("q", "{stype: 'sequence', resourceData: {urls: {data: 'seq', metadata: {size: 11, composition: 'f%d'}}, ImageWidth: 100, ImageHeight: 100}}");
        TimeBasedTimelinePlayer timer = scene.unit("t", "{stype: 'timer'}");
        FrameAnimationView single = scene.unit("s", "{stype: 'sequence', resourceData: {urls: {data: 'one', metadata: {size: 1, composition: 'g%d'}}, ImageWidth: 100, ImageHeight: 100}}");
        scene.set("synchroListener", "links", "{q: {frames: [{_id: 't', property: 'time', reverse: false}]}}");
        scene.set("q", "synchronisableProperties", "{frames: true}");
        for (String id : new String[]{"q", "s"}) {
            scene.set(id, "transform", "{left: 0, top: 0, width: 200, height: 200}");
            scene.set(id, "duration", "1");
        }
        // repeatCount −1 makes q endless; its linked progress still maps a single pass of frames 0
        // to 10 onto the timer.
        scene.set("q", "repeatCount", "-1");
        scene.set("t", "duration", "4");
        scene.open();

        scene.set("q", "frame", "5");
        // Frame 5 out of 0 to 10 is 5/10 of a pass, and half of the timer's 4 s duration is 2000
        // ms.
        assertEquals(2000, timer.timeMillis);
        // A one-frame sequence only has frame 0, and setting it must still show g0.
        scene.set("s", "frame", "0");
        String path = single.playerView instanceof BitmapGlView ? ((BitmapGlView) single.playerView).path : ((EtcGlView) single.playerView).path;
        assertTrue(path, path.matches(".*/g0\\.(png|pkm)"));
    }
}
