package app.graphics.svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Shape and image cropping paths as the editor writes them (SVG path data).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathParserTest {

    private static RectF bounds(String data) {
        RectF r = new RectF();
        PathParser.parsePath(data).computeBounds(r, true);
        return r;
    }

    private static void assertBounds(float l, float t, float r, float b, RectF actual) {
        assertEquals(l, actual.left, 0.01f);
        assertEquals(t, actual.top, 0.01f);
        assertEquals(r, actual.right, 0.01f);
        assertEquals(b, actual.bottom, 0.01f);
    }

    private static boolean inside(Path path, int x, int y) {
        Region region = new Region();
        region.setPath(path, new Region(-1000, -1000, 1000, 1000));
        return region.contains(x, y);
    }

    @Test
    public void relativeCommandsAndImplicitLinesAfterMove() {
        // numbers after m/l repeat the command as relative lines
        assertBounds(10, 10, 30, 30, bounds("M10 10 l20 0 0 20 -20 0z"));
        assertBounds(10, 10, 30, 30, bounds("m10,10 20,0 0,20 -20,0 Z"));
        // after z the next relative move starts from the subpath's start
        Path two = PathParser.parsePath("M0 0h10v10h-10z m20 0 h10 v10 h-10 z");
        assertTrue(inside(two, 5, 5));
        assertFalse(inside(two, 15, 5));
        assertTrue(inside(two, 25, 5));
    }

    @Test
    public void exponentsSignsAndDotsSeparateNumbers() {
        assertBounds(10, 10, 30, 30, bounds("M1e1 1E1h2e1v2.0e+1H1e1z"));
        // a sign or a second dot starts the next number
        assertBounds(10, -5, 20.5f, 0.5f, bounds("M10-5L20.5.5"));
        assertBounds(0, 0, 0.25f, 25, bounds("M0,0 L2.5e-1,2.5e1"));
        // a repeated pair may start with its dot
        assertBounds(0, 0, 10, 20, bounds("M0 0 L10 10 .5 20"));
    }

    @Test
    public void curvesAndArcs() {
        // s mirrors the previous control point: the curve comes back down at x 20
        assertBounds(0, -10, 20, 10, bounds("M0 0 c0 10 10 10 10 0 s10 -10 10 0"));
        assertBounds(0, 0, 20, 10, bounds("M0 0 q10 10 20 0"));
        // upper half circle of radius 50, flags written without separators
        Path arc = PathParser.parsePath("M0 50 a50 50 0 01100 0 z");
        assertBounds(0, 0, 100, 50, bounds("M0 50 a50 50 0 01100 0 z"));
        assertTrue(inside(arc, 50, 10));
        assertFalse(inside(arc, 50, 60));
    }
}
