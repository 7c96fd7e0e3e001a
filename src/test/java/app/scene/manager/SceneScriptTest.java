/*
 * Runs the sample project through the script core in stubs/js/v8.js inside a Rhino context, with
 * Java functions installed as globals that hand the script's bridge calls (setProperty,
 * callMethod, animate, animateAll, transaction) to a ViewProxyManager whose views sit in a real
 * FrameLayout. Scripts the manager sends through evaluateScript, and the follow-up calls some
 * globals queue (main, instantiate, initialize, transactionCompleted), wait in the posted queue.
 * run evaluates a script and then drains that queue, so a call's consequences are processed before
 * control returns to the test. settle advances the main looper in small steps and drains again, so
 * animations and timers fire and their replies reach the script.
 */
package app.scene.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dratazo.sdk.external.PSCViewer;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.animation.AnimationManager;
import app.camera.marker.ClippedImageView;
import app.camera.marker.DeferredLayer;
import app.camera.marker.RichTextView;
import app.camera.marker.TimeBasedTimelinePlayer;
import app.sdk.events.ActivityTracker;
import app.util.AppContext;
import app.util.AssetCache;
import app.util.DeviceInfo;
import viewer.core.ViewerImpl;

/**
 * The sample publication's project (stubs/data/projects/proj-scene.json) run by the script core
 * stand-in (stubs/js/v8.js) in Rhino, its bridge calls answered the way PSCV8Manager answers them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneScriptTest {

    /**
     * Used only by parse, which turns the JSON text the script passes into Maps, Lists, Strings
     * and Numbers.
     */
    final ObjectMapper json = new ObjectMapper();
    /**
     * FIFO of scripts not yet evaluated. It is filled by the evaluateScript override and by the
     * windowLoaded, coreInstantiated and transaction globals, and emptied only by run.
     */
    final ArrayDeque<String> posted = new ArrayDeque<>();
    /**
     * Each script the manager sent, plus each recording global's name and first argument, in call
     * order. Tests check the last entry or whether an exact text is present.
     */
    final List<String> calls = new ArrayList<>();
    Context cx;
    ScriptableObject scope;
    FrameLayout root;
    ViewProxyManager m;

    /**
     * Lets a global be written as a void body that may throw. Checked exceptions are wrapped in
     * RuntimeException so the error surfaces through Rhino and fails the test. The script always
     * receives undefined.
     */
    abstract class Global extends BaseFunction {
        abstract void run(Object[] a) throws Exception;

        @Override
        public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] a) {
            try {
                run(a);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return Context.getUndefinedValue();
        }
    }

    /**
     * Installed on the scope; because window is the scope itself, the function is also reachable
     * as window.name.
     */
    void global(String name, Global f) {
        scope.put(name, scope, f);
    }

    /**
     * Context.toString on a JSON string gives that string back, so the script is expected to pass
     * JSON text here, not a live object.
     */
    Object parse(Object o) throws Exception {
        return json.readValue(Context.toString(o), Object.class);
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        AppContext.application = activity.getApplication();
        // The launcher's tracker names the foreground activity.
        ((ViewerImpl) PSCViewer.getInstance()).activityTracker = new ActivityTracker(activity.getApplication(), activity);
        DeviceInfo.maxTextureSize = 4096;
        AssetCache.initCache();
        // as the publication download leaves them in the asset cache
        for (String r : new String[]{"resources/scene/photo.png", "resources/scene/round.png"}) {
            Files.copy(Paths.get("stubs/data/" + r), AssetCache.getCacheFile(r).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The manager never evaluates anything itself: each script is recorded and queued, to be
        // run on the Rhino context by run.
        m = new ViewProxyManager("pub-scene", "[{\"folders\": []}]", null) {
            @Override
            public void evaluateScript(String script, ScriptCallback callback) {
                calls.add(script);
                posted.add(script);
            }
        };
        final String raw = read("stubs/data/projects/proj-scene.json");
        // Context.enter binds the context to the test thread; tearDown's Context.exit must run on
        // the same thread to balance it.
        cx = Context.enter();
        scope = cx.initStandardObjects();
        // Makes window.core, window.main and the like resolve to properties of the global scope.
        scope.put("window", scope, scope);
        // These globals only record the call. setTimeout here neither schedules nor runs its
        // callback.
        for (final String name : new String[]{"coreInitialized", "worldCreated", "goToView", "killAnimate", "openUrl", "setTimeout"}) {
            global(name, new Global() {
                void run(Object[] a) {
                    calls.add(name + (a.length > 0 ? " " + Context.toString(a[0]) : ""));
                }
            });
        }
        // Written as a BaseFunction rather than a Global because it has to return a value: the
        // project JSON text, unchanged.
        scope.put("getRawData", scope, new BaseFunction() {
            @Override
            public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] a) {
                return raw;
            }
        });
        // The fixed size 768 by 1024 matches the LayoutParams openWorld gives the world view.
        global("windowLoaded", new Global() {
            void run(Object[] a) {
                posted.add("window.main('h', 'd', 'p', 'pub-scene', 768, 1024)");
                posted.add("window.core.instantiate(undefined, {})");
            }
        });
        // The start-up chain is: windowLoaded queues main and instantiate, coreInstantiated queues
        // initialize. The queue keeps this order because run evaluates posted scripts first in,
        // first out.
        global("coreInstantiated", new Global() {
            void run(Object[] a) {
                posted.add("window.core.initialize()");
            }
        });
        global("setProperty", new Global() {
            void run(Object[] a) throws Exception {
                m.setProperty(Context.toString(a[0]), Context.toString(a[1]), parse(a[2]));
            }
        });
        global("callMethod", new Global() {
            void run(Object[] a) throws Exception {
                m.invokeMethod(Context.toString(a[0]), Context.toString(a[1]), (ArrayList) parse(a[2]));
            }
        });
        global("animate", new Global() {
            void run(Object[] a) throws Exception {
                // JavaScript numbers arrive in Java as Number, so a[3] is cast without parsing. A
                // null result means the manager made no animation, and nothing is started.
                AnimationManager animation = m.startAnimations(Context.toString(a[0]), Context.toString(a[1]), (HashMap) parse(a[2]), (Number) a[3]);
                if (animation != null) {
                    animation.endAll();
                    animation.start();
                }
            }
        });
        global("animateAll", new Global() {
            void run(Object[] a) throws Exception {
                // The script's argument order differs from the constructor's: a[1] is the list,
                // a[2] the duration, and a[0] the id, passed last. The runnable runs at once on
                // the test thread.
                new AnimateAllRunnable(m, (ArrayList) parse(a[1]), (Number) a[2], Context.toString(a[0])).run();
            }
        });
        global("transaction", new Global() {
            void run(Object[] a) throws Exception {
                // Applies the batch in order, each entry shaped like
                // {"functionName":"createProxy","args":["s1-photo",{...}]}. Names not listed here
                // are skipped without error.
                for (Object o : (List) parse(a[0])) {
                    String f = (String) ((Map) o).get("functionName");
                    List x = (List) ((Map) o).get("args");
                    if (f.equals("createProxy")) {
                        m.createViewProxy((String) x.get(0), (HashMap) x.get(1));
                    } else if (f.equals("addProxy")) {
                        m.reparentView((String) x.get(0), (String) x.get(1), (Number) x.get(2));
                    } else if (f.equals("load")) {
                        m.getViewProxy((String) x.get(0)).resume();
                    } else if (f.equals("setProperty")) {
                        m.setProperty((String) x.get(0), (String) x.get(1), x.get(2));
                    } else if (f.equals("addEventListener")) {
                        // The runnable reports the event back to the core through evaluateScript,
                        // so it ends up in calls and is queued for evaluation.
                        m.getViewProxy((String) x.get(0)).runOnEvent((String) x.get(1), new TriggerEventRunnable(m, (String) x.get(0), (String) x.get(1)));
                    }
                }
                // transactionCompleted is queued only after every entry in the batch has been
                // applied, so the core sees the whole batch done.
                posted.add("window.core.transactionCompleted('" + Context.toString(a[1]) + "')");
            }
        });
        // Loaded last, once every global exists, so calls the script makes while loading find
        // them; run then drains whatever those calls queued.
        run(read("stubs/js/v8.js"));
    }

    @After
    public void tearDown() {
        Context.exit();
    }

    /**
     * Evaluating a posted script may queue further scripts, so the loop runs until the queue is
     * empty. run("") is used only to drain the queue.
     */
    void run(String script) {
        cx.evaluateString(scope, script, "script", 1, null);
        while (!posted.isEmpty()) {
            cx.evaluateString(scope, posted.poll(), "posted", 1, null);
        }
    }

    void settle(long millis) throws Exception {
        // For example, millis 1000 gives 20 rounds of 50 ms of looper time. The 20 ms sleep gives
        // work off the main thread real time to finish, and run("") feeds any replies back to the
        // script.
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            run("");
        }
    }

    /** As WorldHolder and WorldPager: the world view is registered, created by the script, opened. */
    void openWorld(String id) throws Exception {
        // The view is registered before createWorld so the script's proxy calls for this id reach
        // it. attach comes after the script has built the world's units.
        DeferredLayer world = new DeferredLayer(root.getContext());
        m.registerViewProxy(id, world);
        root.addView(world, new FrameLayout.LayoutParams(768, 1024));
        run("window.core.createWorld('" + id + "')");
        world.attach();
        settle(1000);
    }

    void tap(String id) {
        View v = (View) m.getViewProxy(id);
        long t = SystemClock.uptimeMillis();
        // A press and release at (5, 5), 40 ms apart, inside the unit's top-left corner. run then
        // evaluates the event scripts the tap produced.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 5, 5, 0));
        run("");
    }

    View view(String id) {
        return (View) m.getViewProxy(id);
    }

    @Test
    public void firstWorldShowsItsUnitsAndRunsTheirActions() throws Exception {
        openWorld("s1");
        ClippedImageView photo = (ClippedImageView) m.getViewProxy("s1-photo");
        assertNotNull(photo.imageView.getDrawable());
        assertNotNull(((ClippedImageView) m.getViewProxy("s1-round")).cropShape);
        assertEquals("Scene units\ntap the shapes", ((RichTextView) m.getViewProxy("s1-title")).plainView.getText().toString());
        assertSame(view("s1-group"), view("s1-g1").getParent());
        // The title's zindex puts it over the units listed after it.
        ViewGroup world = (ViewGroup) view("s1-title").getParent();
        // The last child is drawn on top, so the title's index must be childCount - 1.
        assertEquals(world.getChildCount() - 1, world.indexOfChild(view("s1-title")));
        assertTrue(m.getViewProxy("s1-g1").isAttached());

        assertEquals(View.GONE, view("s1-note").getVisibility());
        tap("s1-popup");
        assertEquals(View.VISIBLE, view("s1-note").getVisibility());
        tap("s1-note");
        assertEquals(View.GONE, view("s1-note").getVisibility());

        tap("s1-base");
        // Gives the tap's animation, and the end event that follows it, time to run before the
        // alpha and colour are checked.
        settle(1000);
        assertEquals(0.5f, view("s1-base").getAlpha(), 0.01f);
        // the script's action on the animation's end event
        assertEquals(0xFFC83C28, ((ColorDrawable) view("s1-base").getBackground()).getColor());
        tap("s1-photo");
        settle(600);
        assertEquals(90, photo.cornerRadius.intValue());
        tap("s1-star");
        // The star's action reaches goToView, recorded with its target as the latest call.
        assertEquals("goToView s2", calls.get(calls.size() - 1));
    }

    @Test
    public void timerValueReachesItsLinkedTimer() throws Exception {
        openWorld("s2");
        TimeBasedTimelinePlayer a = (TimeBasedTimelinePlayer) m.getViewProxy("s2-timerA");
        TimeBasedTimelinePlayer b = (TimeBasedTimelinePlayer) m.getViewProxy("s2-timerB");
        tap("s2-bar");
        // The whole 5000 ms of looper time is advanced in one call, and a single run("") then
        // delivers the queued marker scripts.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        run("");
        assertTrue(a.timeMillis > 0);
        // linked in reverse
        assertEquals(4000, a.timeMillis + b.timeMillis);
        assertTrue(calls.contains("window.core.triggerEvent('s2-timerA', 'MARKER', ['half'])"));
        assertEquals(0xFFC82828, ((ColorDrawable) view("s2-bar").getBackground()).getColor());
    }
}
