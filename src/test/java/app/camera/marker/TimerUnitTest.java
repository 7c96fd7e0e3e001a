/*
 * Tests a timer unit whose markers are given in seconds. Under autoplay they fire in time order,
 * not in the order they are written. Setting the time of a paused timer fires each marker that the
 * new time passes.
 */
package app.camera.marker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * J23: a timer (stype timer) firing its markers, given in seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerUnitTest {

    /**
     * b at 0.2 s comes before a at 0.25 s, then c at 0.7 s, all within the 1 s duration.
     */
    static final String MARKERS = "{a: {data: 0.25}, b: {data: 0.2}, c: {data: 0.7}}";

    @Test
    public void autoplayingTimerFiresItsMarkersInOrderAndEnds() {
        UnitScene scene = new UnitScene();
        scene.unit("t", "{stype: 'timer'}");
        scene.set("t", "duration", "1");
        scene.set("t", "markers", MARKERS);
        scene.set("t", "isAutoPlay", "true");
        scene.open();
        // 1500 ms covers the 1 s run plus the stop and end events.
        scene.idle(1500);

        assertEquals(Arrays.asList("OBJECT_PLAYED", "MARKER b", "MARKER a", "MARKER c", "OBJECT_STOPED", "OBJECT_END"), scene.events("t"));
    }

    @Test
    public void settingTheTimeOfAPausedTimerFiresTheMarkersPassed() {
        UnitScene scene = new UnitScene();
        scene.unit("t", "{stype: 'timer'}");
        scene.set("t", "duration", "1");
        scene.set("t", "markers", MARKERS);
        scene.open();

        scene.set("t", "time", "0.5");

        // Jumping to 0.5 passes b and a, but not c at 0.7.
        assertEquals(Arrays.asList("MARKER b", "MARKER a"), scene.events("t"));
        // time reads back in seconds, exactly 0.5.
        assertEquals(0.5, ((Number) scene.manager.getProperty("t", "time")).doubleValue(), 0);
    }
}
