/*
 * Builds a draggable 100x100 piece at the origin and a 200x200 drop target at (300, 300), then
 * drags the piece with synthetic touch events. Each test checks the events the piece sends and
 * where it ends up. build must run before drag, because drag dispatches to the piece field that
 * build sets.
 */
package app.camera.marker;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * J22: a drag-and-drop unit (stype dragdrop) dragged by the finger onto a drop target.
 */
@RunWith(RobolectricTestRunner.class)
public class DragDropUnitTest {

    UnitScene scene = new UnitScene();
    DraggableObject piece;

    void build() {
        piece = scene.unit("piece", "{stype: 'dragdrop', lockWhenDropped: false, zIndexBoost: false}");
        scene.set("piece", "transform", "{left: 0, top: 0, width: 100, height: 100}");
        scene.set("piece", "draggable", "1");
        scene.unit("target", "{stype: 'dragdrop', lockWhenDropped: false, zIndexBoost: false}");
        scene.set("target", "transform", "{left: 300, top: 300, width: 200, height: 200}");
        scene.set("target", "max", "1");
        scene.open();
        // The drop targets are passed as one nested array argument, after the scene is opened.
        scene.call("piece", "refreshDropTargetUnits", "[['target']]");
    }

    /** Drags the piece by the finger from (50, 50) to (x, y), a step at a time, and lets go. */
    void drag(float x, float y) {
        long down = SystemClock.uptimeMillis();
        piece.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int step = 1; step <= 4; step++) {
            // For steps 1 to 4, f is 1/3, 2/3, 1 and 1. For a drag to (400, 400), the finger goes
            // to about 166.7, 283.3, 400 and 400, so it rests on the destination before ACTION_UP.
            float f = Math.min(step / 3f, 1);
            // All events share the down time, and each move is stamped 20 ms later than the last,
            // matching the 20 ms the looper is advanced.
            piece.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, 50 + (x - 50) * f, 50 + (y - 50) * f, 0));
            scene.idle(20);
        }
        piece.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
        // The looper runs for 500 ms after release, so a drop or a return animation can finish
        // before the position is read.
        scene.idle(500);
    }

    @Test
    public void pieceDroppedOnTheTargetFiresItsDrop() {
        build();
        drag(400, 400);

        List<String> events = scene.events("piece");
        assertEquals(Arrays.asList("OBJECT_DRAG_ENTER target", "OBJECT_DRAG_DROP target"), events.subList(events.size() - 2, events.size()));
        // The finger gripped the piece at (50, 50), so releasing it at x 400 leaves its left edge
        // at 400 - 50 = 350, inside the target's 300 to 500 span.
        assertEquals(350f, piece.getX(), 0.5f);
    }

    @Test
    public void pieceDroppedElsewhereGoesBackToWhereItWas() {
        build();
        // Released at (200, 50), the piece would span x 150 to 250, short of the target's left
        // edge at 300, so it is expected back at x 0.
        drag(200, 50);

        List<String> events = scene.events("piece");
        assertEquals("OBJECT_DRAG_RETURN", events.get(events.size() - 1));
        assertEquals(0f, piece.getX(), 0.5f);
    }
}
