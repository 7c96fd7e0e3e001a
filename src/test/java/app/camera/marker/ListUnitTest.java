/*
 * Builds a vertical list and a wrapping horizontal flexbox, adds child units to each, and checks
 * the script calls, the nesting of the child views and the flexbox's wrapping. Each child is
 * created under its container's id, so the container reports rendererAllocated to the script for
 * each child in the order added. Child views sit inside a cell that the container's RecyclerView
 * holds. A second test feeds the list a scroll value and reads back its pixel offset.
 */
package app.camera.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * J20: list and flex layouts (stype list, flexbox) binding the units added to them.
 */
@RunWith(RobolectricTestRunner.class)
public class ListUnitTest {

    /**
     * Zero margins, no scroll bar and an empty child list, so the only children are those the
     * loops below add.
     */
    static final String MARGIN = "margin: {l: 0, r: 0, t: 0, b: 0}, isScrollBar: false, flat_child_ids: []";

    @Test
    public void listAndFlexLayoutBindTheirUnits() {
        UnitScene scene = new UnitScene();
        RecyclerContainer list = scene.unit("l", "{stype: 'list', direction: 1, wrap: false, " + MARGIN + "}");
        scene.set("l", "transform", "{left: 0, top: 0, width: 400, height: 400}");
        RecyclerContainer flex = scene.unit("f", "{stype: 'flexbox', direction: 0, wrap: true, " + MARGIN + "}");
        scene.set("f", "transform", "{left: 400, top: 0, width: 400, height: 400}");
        for (String id : new String[] {"l1", "l2"}) {
            // This overload takes the parent's id first, which puts the unit in that container.
            scene.unit("l", id, "{stype: 'unit'}");
            scene.set(id, "transform", "{left: 0, top: 0, width: 400, height: 200}");
        }
        // Flex cells are groups: they take their size from the transform before their layout.
        for (String id : new String[] {"f1", "f2", "f3"}) {
            scene.unit("f", id, "{stype: 'group'}");
            scene.set(id, "transform", "{left: 0, top: 0, width: 150, height: 100}");
        }
        scene.open();
        scene.idle(100);

        assertEquals(Arrays.asList("rendererAllocated l1", "rendererAllocated l2"), scene.functions("l"));
        assertEquals(Arrays.asList("rendererAllocated f1", "rendererAllocated f2", "rendererAllocated f3"), scene.functions("f"));
        GestureTransformLayout l2 = (GestureTransformLayout) scene.manager.getViewProxy("l2");
        // The unit's parent is its cell, and the cell's parent is the RecyclerView, hence the two
        // getParent calls.
        assertSame(list.recyclerView, l2.getParent().getParent());
        // Two units of 150 fit on a row of 400: the third wraps to the next row.
        GestureTransformLayout f1 = (GestureTransformLayout) scene.manager.getViewProxy("f1");
        GestureTransformLayout f3 = (GestureTransformLayout) scene.manager.getViewProxy("f3");
        assertSame(flex.recyclerView, f3.getParent().getParent());
        // The tops of the cells are compared, not those of the units, since each unit is placed at
        // 0 inside its cell.
        assertTrue(((android.view.View) f3.getParent()).getTop() > ((android.view.View) f1.getParent()).getTop());
    }

    @Test
    public void syncedScrollMovesTheListByPixels() {
        UnitScene scene = new UnitScene();
        RecyclerContainer list = scene.unit("l", "{stype: 'list', direction: 1, wrap: false, " + MARGIN + "}");
        scene.set("l", "transform", "{left: 0, top: 0, width: 400, height: 400}");
        // Five rows of 200 pixels make 1000 pixels of content in a 400 pixel high list.
        for (int i = 0; i < 5; i++) {
            scene.unit("l", "i" + i, "{stype: 'unit'}");
            scene.set("i" + i, "transform", "{left: 0, top: 0, width: 400, height: 200}");
        }
        scene.open();
        scene.idle(100);

        // Half of the 1000 - 400 pixels there are to scroll.
        list.reportValue("scroll", 50, false);
        // The looper runs 2000 ms so the scroll can finish before scrollY is read.
        scene.idle(2000);

        // 50 of 600 scrollable pixels' worth, taken as a percentage, is 300.
        assertEquals(300, list.scrollY);
    }
}
