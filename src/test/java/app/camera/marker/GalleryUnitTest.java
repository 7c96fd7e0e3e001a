/*
 * Creates a 400x400 gallery of three stacks, s1 to s3, mapped to A, B and C with one marker each,
 * sets its defaultIndex, and checks the page reached and the marker events sent. One test uses
 * direction 0 and checks the current item of stackPager. The other uses direction 1 and checks
 * that the stack views are children of legacyPager.
 */
package app.camera.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * J21: a gallery (stype gallery) paging its stacks, across and down.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryUnitTest {

    /**
     * stacksOrder gives one marker per stack, in page order, so reaching page n is expected to
     * fire the nth marker; every mapped stack has no children.
     */
    static final String STACKS = "stacks: ['s1', 's2', 's3'], stacksMapping: {s1: 'A', s2: 'B', s3: 'C'},"
            + " stacksFlatChildIds: {A: [], B: [], C: []}, stacksOrder: ['m1', 'm2', 'm3']";

    @Test
    public void galleryPagesToTheDefaultIndexWithItsMarker() {
        UnitScene scene = new UnitScene();
        StackPager gallery = scene.unit("g", "{stype: 'gallery', direction: 0, " + STACKS + "}");
        scene.set("g", "transform", "{left: 0, top: 0, width: 400, height: 400}");
        scene.open();

        scene.set("g", "defaultIndex", "2");
        scene.idle(100);

        assertEquals(2, gallery.stackPager.getCurrentItem());
        // m1 comes from page 0 at open and m3 from index 2; m2 is absent, so jumping two pages
        // fires no marker for the page passed over.
        assertEquals(Arrays.asList("MARKER m1", "MARKER m3"), scene.events("g"));
        // Page 0 is now two pages away: the script is told to clear its stack.
        assertEquals(Arrays.asList("beforeLayerChange 2", "clearStack A"), scene.functions("g"));
    }

    @Test
    public void verticalGalleryMakesItsPages() {
        UnitScene scene = new UnitScene();
        StackPager gallery = scene.unit("g", "{stype: 'gallery', direction: 1, " + STACKS + "}");
        scene.set("g", "transform", "{left: 0, top: 0, width: 400, height: 400}");
        scene.open();

        scene.set("g", "defaultIndex", "1");
        scene.idle(100);

        // With index 1, both s2 and s3 must already sit in the vertical pager.
        assertSame(gallery.legacyPager, ((android.view.View) scene.manager.getViewProxy("s2")).getParent());
        assertSame(gallery.legacyPager, ((android.view.View) scene.manager.getViewProxy("s3")).getParent());
        assertEquals(Arrays.asList("MARKER m1", "MARKER m2"), scene.events("g"));
    }
}
