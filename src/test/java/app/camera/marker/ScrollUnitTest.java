/*
 * Builds one scrollable unit per test with UnitScene and moves its inner vertical and horizontal
 * scroll views directly, then reads the marker events the unit sends back to the script core. One
 * test checks that a fling ends exactly on a snap marker and fires it. The other checks that a
 * marker fires only when the position on both axes reaches it.
 */
package app.camera.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * J19: the scroll container (stype scrollable) as the script core builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollUnitTest {

    @Test
    public void flingSnapsToTheNextSnapMarkerAndFiresItsMarker() {
        UnitScene scene = new UnitScene();
        // Content of 400×2000 in a 400×400 window leaves a vertical range of 0 to 1600.
        SnapScrollLayout scroll = scene.unit("s", "{stype: 'scrollable', scrollFlags: 2, contentSize: [400, 2000]}");
        scene.set("s", "transform", "{left: 0, top: 0, width: 400, height: 400}");
        scene.set("s", "markers", "{m1: {data: [0, 600]}}");
        scene.set("s", "snapMarkers", "{y: [['m1', {data: [0, 600]}]]}");
        scene.open();

        // A fling at 20000 px/s must come to rest on the snap marker at y 600; idle(1000) lets the
        // animation run out.
        scroll.verticalScroll.fling(20000);
        scene.idle(1000);

        assertEquals(600, scroll.verticalScroll.getScrollY());
        assertEquals(Collections.singletonList("MARKER m1"), scene.events("s"));
    }

    @Test
    public void bothWayScrollKeepsTheOtherAxisWhenOneScrollViewMoves() {
        UnitScene scene = new UnitScene();
        // 1600×1600 content lets both axes move, so the marker at x 100, y 200 can be approached
        // from either one.
        SnapScrollLayout scroll = scene.unit("s", "{stype: 'scrollable', scrollFlags: 0, contentSize: [1600, 1600]}");
        scene.set("s", "transform", "{left: 0, top: 0, width: 400, height: 400}");
        scene.set("s", "markers", "{m: {data: [100, 200]}}");
        scene.open();

        // Down to 500, then right to 100: the view never passed over (100, 200).
        scroll.verticalScroll.scrollTo(0, 500);
        scroll.horizontalScroll.scrollTo(100, 0);
        assertTrue(scene.events("s").isEmpty());
        // Back up to 200 at x 100 it does.
        scroll.verticalScroll.scrollTo(0, 200);
        assertEquals(Arrays.asList("MARKER m"), scene.events("s"));
    }
}
