/*
 * Exercises ViewProxyManager directly with the values the script bridge passes: HashMaps,
 * ArrayLists, Strings, Booleans and Numbers, handed to createViewProxy, setProperty, invokeMethod,
 * reparentView and AnimateAllRunnable. Recorder takes the place of the script engine by keeping
 * each script sent to evaluateScript, so events are checked by their exact text, such as
 * window.core.triggerEvent('u', 'tap'). setUp builds one TMWorld view "w", 768 by 1024, inside an
 * activity; unit() then creates a unit under it, applies its properties in order, and reparents it
 * into the world. Tests read the resulting Android views, their drawn pixels, and the recorded
 * scripts.
 */
package app.scene.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dratazo.sdk.external.PSCViewer;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.marker.ClippedImageView;
import app.camera.marker.ExtendedProxy;
import app.camera.marker.GestureTransformLayout;
import app.camera.marker.RichTextView;
import app.camera.marker.ShapeLayer;
import app.camera.marker.TimeBasedTimelinePlayer;
import app.scene.core.Element;
import app.scene.core.Priority;
import app.sdk.events.ActivityTracker;
import app.util.AppContext;
import app.util.AssetCache;
import app.util.DeviceInfo;
import viewer.core.ViewerImpl;

/**
 * Scene units driven the way the script core drives them: createViewProxy, setProperty,
 * invokeMethod and animateAll with the values the bridge passes, events back through
 * evaluateScript.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewProxyManagerTest {

    /**
     * Nothing it records is ever evaluated, so no reply from the core reaches the manager; only
     * the outgoing scripts can be checked.
     */
    static class Recorder extends ViewProxyManager {
        final List<String> scripts = new ArrayList<>();

        Recorder() {
            super("f", "[{\"folders\": []}]", null);
        }

        @Override
        public void evaluateScript(String script, ScriptCallback callback) {
            scripts.add(script);
        }
    }

    /**
     * Takes alternating keys and values: map("left", 10, "top", 20) gives {left=10, top=20}. A
     * later duplicate key overwrites an earlier one, and an odd count fails with
     * ArrayIndexOutOfBoundsException.
     */
    static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Returns a mutable ArrayList copy, because the manager's callers cast list values to
     * ArrayList.
     */
    static ArrayList<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    Recorder m;
    GestureTransformLayout world;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        AppContext.application = activity.getApplication();
        // The launcher's tracker names the foreground activity.
        ((ViewerImpl) PSCViewer.getInstance()).activityTracker = new ActivityTracker(activity.getApplication(), activity);
        // EGL has no native side under Robolectric
        DeviceInfo.maxTextureSize = 4096;
        m = new Recorder();
        // The world lists u and h as its children, the two ids the tests' units most often use.
        m.createViewProxy("w", map("stype", "TMWorld", "flat_child_ids", list("u", "h")));
        world = (GestureTransformLayout) m.getViewProxy("w");
        root.addView(world, new FrameLayout.LayoutParams(768, 1024));
    }

    /**
     * Mutates the given info map by adding parent_ids. Properties go in order after the proxy
     * exists, and reparentView at index 0 then puts the unit into the world view.
     */
    Element unit(String id, HashMap<String, Object> info, Object... props) {
        info.put("parent_ids", list("w"));
        m.createViewProxy(id, info);
        for (int i = 0; i < props.length; i += 2) {
            m.setProperty(id, (String) props[i], props[i + 1]);
        }
        m.reparentView("w", id, 0);
        return m.getViewProxy(id);
    }

    @Test
    public void baseUnitTakesItsPropertiesAndSendsTaps() {
        View u = (View) unit("u", map("stype", "Unit", "type", "unit"),
                "transform", map("left", 10, "top", 20, "width", 100, "height", 50), "opacity", "0.5");
        ((Element) u).runOnEvent("tap", new TriggerEventRunnable(m, "u", "tap"));
        // Runs posted work so the transform is applied before the geometry is read: left 10 and
        // top 20 become x 10 and y 20, and width 100.
        ShadowLooper.idleMainLooper();
        assertEquals(10f, u.getX(), 0f);
        assertEquals(20f, u.getY(), 0f);
        assertEquals(100, u.getWidth());
        assertEquals(0.5f, u.getAlpha(), 0f);

        long t = SystemClock.uptimeMillis();
        // A press and release at (5, 5), 50 ms apart, inside the 100 by 50 unit.
        u.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        u.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(m.scripts.contains("window.core.triggerEvent('u', 'tap')"));
        // a gesture handler taken off leaves the others firing
        ((Element) u).runOnEvent("swipeleft", new TriggerEventRunnable(m, "u", "swipeleft"));
        ((Element) u).removeEventListener("swipeleft");
        // Cleared so that only the second tap's scripts are checked. That tap starts a second
        // later, well apart from the first.
        m.scripts.clear();
        u.dispatchTouchEvent(MotionEvent.obtain(t + 1000, t + 1000, MotionEvent.ACTION_DOWN, 5, 5, 0));
        u.dispatchTouchEvent(MotionEvent.obtain(t + 1000, t + 1050, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(m.scripts.contains("window.core.triggerEvent('u', 'tap')"));
        m.setProperty("u", "hidden", true);
        assertEquals(View.GONE, u.getVisibility());
    }

    @Test
    public void animateAllRunsToItsEndEvents() {
        View u = (View) unit("u", map("stype", "Unit", "type", "unit"),
                "transform", map("left", 10, "top", 20, "width", 100, "height", 50));
        ShadowLooper.idleMainLooper();
        // A single entry: animationUID a1 on proxy u, with graphicProperties keyed by unit id and
        // listing property and value pairs. The duration is 0.3, and the world id w comes last.
        new AnimateAllRunnable(m, list(map("animationUID", "a1", "proxyId", "u", "graphicProperties",
                map("u", list(map("property", "opacity", "value", 0.25),
                        map("property", "transform", "value", map("left", 50, "top", 60, "width", 100, "height", 50)))))), 0.3, "w").run();
        // After 500 ms of looper time, the end values are expected: alpha 0.25, and x 50 from left
        // 50, within half a pixel. Both the unit's animate event and the world's animateAll event
        // must have been sent.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(0.25f, u.getAlpha(), 0.001f);
        assertEquals(50f, u.getX(), 0.5f);
        assertTrue(m.scripts.contains("window.core.triggerEvent('u', 'animate')"));
        assertTrue(m.scripts.contains("window.core.triggerEvent('w', 'animateAll')"));
    }

    @Test
    public void lifecycleOpensClosesAndPopupsShowAndHide() {
        Element u = unit("u", map("stype", "Unit", "type", "unit"));
        // Created hidden, so it is expected to stay detached when the world resumes.
        Element h = unit("h", map("stype", "Unit", "type", "unit"), "hidden", true);
        // Created without parent_ids, so the popup is not put into the world.
        m.createViewProxy("p", map("stype", "popup", "type", "unit"));
        AtomicReference<Object> opened = new AtomicReference<>();
        // The promise resolves with the priority it was scheduled at, which is checked once the
        // world resumes.
        world.scheduleAttach(Priority.NORMAL).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                opened.set(result);
            }
        });
        // a world opens its units once the script has loaded it
        assertFalse(u.isAttached());
        world.resume();
        assertTrue(u.isAttached());
        assertFalse(h.isAttached());
        assertEquals(Priority.NORMAL, opened.get());

        // open takes a list of ids: it attaches h and makes it visible. close reverses both.
        m.invokeMethod("p", "open", list("h"));
        assertTrue(h.isAttached());
        assertEquals(View.VISIBLE, ((View) h).getVisibility());
        m.invokeMethod("p", "close", list("h"));
        assertFalse(h.isAttached());
        assertEquals(View.GONE, ((View) h).getVisibility());
        // Opened before it exists: the request is kept, and the unit is attached when it is
        // created.
        m.invokeMethod("p", "open", list("late"));
        m.createViewProxy("late", map("stype", "Unit", "type", "unit"));
        assertTrue(m.getViewProxy("late").isAttached());
        // closed before it exists: it stays closed
        m.invokeMethod("p", "open", list("late2"));
        m.invokeMethod("p", "close", list("late2"));
        m.createViewProxy("late2", map("stype", "Unit", "type", "unit"));
        assertFalse(m.getViewProxy("late2").isAttached());

        // Once the world is detached, its units are detached too, and addChildView afterwards
        // leaves u without a parent.
        world.detach();
        assertFalse(u.isAttached());
        m.addChildView("w", "u");
        assertNull(((View) u).getParent());

        // A proxy with this id and empty info becomes an ExtendedProxy; setting hidden to false
        // attaches it and setting it to true detaches it.
        m.createViewProxy("idleListener", map());
        Element idle = m.getViewProxy("idleListener");
        assertTrue(idle instanceof ExtendedProxy);
        m.setProperty("idleListener", "hidden", false);
        assertTrue(idle.isAttached());
        m.setProperty("idleListener", "hidden", true);
        assertFalse(idle.isAttached());
    }

    @Test
    public void imageCropRuleAndCachedSource() throws Exception {
        ClippedImageView img = (ClippedImageView) unit("u", map("stype", "image", "type", "unit",
                "statesInfo", map("width", 400, "height", 200, "multiCrop", true, "singleCrop", false)),
                "transform", map("left", 0, "top", 0, "width", 200, "height", 100));
        img.resume();
        ShadowLooper.idleMainLooper();
        // the image takes the states' size, moved by the crop and scaled by crop over states
        m.setProperty("u", "crop", map("left", 10, "top", 20, "width", 200, "height", 100, "type", "rect"));
        ImageView iv = img.imageView;
        assertEquals(400, iv.getLayoutParams().width);
        assertEquals(10f, iv.getX(), 0f);
        assertEquals(0.5f, iv.getScaleX(), 0f);

        // A 4 by 4 red PNG is written under the cache path, so the source "resources/red.png"
        // resolves from disk.
        AssetCache.initCache();
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(AssetCache.getCacheFile("resources/red.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        m.setProperty("u", "source", "resources/red.png");
        AtomicReference<String> settled = new AtomicReference<>();
        img.scheduleAttach(Priority.NORMAL).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                settled.set("done");
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object result) {
                settled.set("fail");
            }
        });
        // Either outcome ends the wait, for at most 50 rounds of 50 ms. The drawable check
        // afterwards is what requires the image to have loaded.
        for (int i = 0; i < 50 && settled.get() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(settled.get());
        assertNotNull(iv.getDrawable());
    }

    @Test
    public void textAndShapeUnitsDraw() throws Exception {
        RichTextView t = (RichTextView) unit("u", map("stype", "Text", "type", "unit"),
                "transform", map("left", 0, "top", 0, "width", 600, "height", 60));
        t.resume();
        // The textflow's fontSize 20 with a constraint scaleX of 2 is expected to give a span of
        // size 40 on the first characters.
        m.setProperty("u", "source", map("textflow", "<span fontSize=\"20\">Tap the picture</span>",
                "html", "<div style=\" \"><span>Tap the picture</span></div>",
                "constraint", map("scaleX", 2, "scaleY", 2, "width", 600)));
        t.scheduleAttach(Priority.NORMAL);
        // Waits at most 50 rounds of 20 ms for the text to be laid out into plainView.
        for (int i = 0; i < 50 && (t.plainView == null || t.plainView.getText().length() == 0); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Tap the picture", t.plainView.getText().toString());
        assertEquals(40, ((Spanned) t.plainView.getText()).getSpans(0, 3, AbsoluteSizeSpan.class)[0].getSize());

        // The path M0 0 L100 0 L100 100 z fills the triangle above the diagonal from (0,0) to
        // (100,100). So (80, 20) is blue, (20, 80) stays transparent 0, and (99, 50) lies under
        // the 4-wide red border on the right edge.
        ShapeLayer s = (ShapeLayer) unit("h", map("stype", "path", "type", "primitive", "path", "M0 0 L100 0 L100 100 z"),
                "transform", map("left", 0, "top", 0, "width", 100, "height", 100),
                "background", map("red", 0, "green", 0, "blue", 255, "alpha", 1),
                "border", map("weight", 4, "red", 255, "green", 0, "blue", 0, "alpha", 1));
        ShadowLooper.idleMainLooper();
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        s.draw(new Canvas(b));
        assertEquals(Color.BLUE, b.getPixel(80, 20));
        assertEquals(0, b.getPixel(20, 80));
        assertEquals(Color.RED, b.getPixel(99, 50));

        // a rectangle with shape bounds is drawn as one
        ShapeLayer r = (ShapeLayer) unit("r", map("stype", "rectangle", "type", "primitive"),
                "transform", map("left", 0, "top", 0, "width", 100, "height", 100),
                "shapeBounds", map("left", 0, "top", 0, "width", 100, "height", 100),
                "background", map("red", 0, "green", 0, "blue", 255, "alpha", 1));
        ShadowLooper.idleMainLooper();
        // Cleared to transparent so the same bitmap can be reused. (20, 80), empty for the
        // triangle, must now be blue because the rectangle fills its whole bounds.
        b.eraseColor(0);
        r.draw(new Canvas(b));
        assertEquals(Color.BLUE, b.getPixel(20, 80));
    }

    @Test
    public void syncedValueReachesTheLinkedUnit() {
        m.createViewProxy("synchroListener", map());
        m.createViewProxy("t1", map("stype", "timer", "type", "unit"));
        m.createViewProxy("t2", map("stype", "timer", "type", "unit"));
        // Links t1's time to t2's time with reverse false. Only properties marked as
        // synchronisable on t1 are passed on.
        m.setProperty("synchroListener", "links", map("t1", map("time", list(map("_id", "t2", "property", "time", "reverse", false)))));
        m.setProperty("t1", "synchronisableProperties", map("time", true));
        m.setProperty("t1", "duration", 2);
        m.setProperty("t2", "duration", 4);
        ((TimeBasedTimelinePlayer) m.getViewProxy("t1")).updateTime(500, 0, false);
        assertEquals(1000, ((TimeBasedTimelinePlayer) m.getViewProxy("t2")).timeMillis);
    }
}
