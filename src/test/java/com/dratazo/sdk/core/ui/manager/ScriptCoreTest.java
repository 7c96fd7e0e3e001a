/*
 * Drives the script core through its handshake, world creation, taps, start actions and resource
 * listing, and checks the order and arguments of every bridge call it makes. setUp installs one
 * recording function for each bridge name. run evaluates a script and then drains the queue of
 * posted replies, so the replies run after the call that caused them, in order. Each test calls
 * start first, which loads v8.js and, by the chain of posted replies, finishes the handshake.
 */
package com.dratazo.sdk.core.ui.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs the script core (stubs/js/v8.js) in Rhino against recording bridge globals that answer the
 * way PSCV8Manager does: windowLoaded posts window.main and then core.instantiate, coreInstantiated
 * posts core.initialize, and a transaction posts core.transactionCompleted.
 */
public class ScriptCoreTest {

    /**
     * Each of these names becomes a recording global function; a name left out here is undefined
     * in the script, and calling it throws a TypeError.
     */
    static final String[] GLOBALS = {"getRawData", "windowLoaded", "transaction", "coreInstantiated",
            "coreInitialized", "resourceUrlsRetrieved", "worldCreated", "worldCleared", "killAnimate", "goToView",
            "openUrl", "getCurrentWorldIndex", "changeLanguage", "createProxy", "addProxy", "removeProxy", "load",
            "unload", "clear", "callMethod", "setProperty", "getProperty", "addEventListener",
            "removeEventListener", "animateAll", "animate", "setTimeout"};

    final ObjectMapper json = new ObjectMapper();
    /**
     * calls and args are parallel: entry i of args holds the arguments of call i.
     */
    final List<String> calls = new ArrayList<>();
    final List<List<String>> args = new ArrayList<>();
    /**
     * Scripts that the fake bridge posts in reply, run first in, first out by run.
     */
    final ArrayDeque<String> posted = new ArrayDeque<>();
    Context cx;
    ScriptableObject scope;
    /**
     * Handed back by getRawData; a test may replace it before start, as
     * moduleResourcesOnlyWhenAskedOrDownloaded does.
     */
    String rawData;

    @Before
    public void setUp() throws Exception {
        rawData = read("stubs/data/projects/demo-project.json");
        cx = Context.enter();
        scope = cx.initStandardObjects();
        // window is the global scope itself, so window.core and a bare core name the same object,
        // and the bridge functions are reachable either way.
        scope.put("window", scope, scope);
        for (final String name : GLOBALS) {
            scope.put(name, scope, new BaseFunction() {
                @Override
                public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] in) {
                    List<String> strings = new ArrayList<>();
                    for (Object o : in) {
                        // Each argument is kept as its JavaScript string form; transaction and
                        // coreInitialized pass JSON text that the tests parse back with Jackson.
                        strings.add(Context.toString(o));
                    }
                    calls.add(name);
                    args.add(strings);
                    if (name.equals("windowLoaded")) {
                        // Two replies queued in this order: window.main with the hosts,
                        // publication id and 768 by 1024, and then the core's instantiation.
                        posted.add("window.main('http://h', 'http://d', 'http://p', 'demo-publication', 768, 1024)");
                        posted.add("window.core.instantiate(undefined, { supportOpenGLES3: false, screenDensity: 1.0 })");
                    } else if (name.equals("coreInstantiated")) {
                        posted.add("window.core.initialize()");
                    } else if (name.equals("transaction")) {
                        // The second argument is echoed back as the id of the completed
                        // transaction, so a call with fewer than two arguments would fail here.
                        posted.add("window.core.transactionCompleted('" + strings.get(1) + "')");
                    } else if (name.equals("getRawData")) {
                        // getRawData answers directly with its return value instead of posting,
                        // because the script reads the result of this call.
                        return rawData;
                    }
                    return Context.getUndefinedValue();
                }
            });
        }
    }

    @After
    public void tearDown() {
        Context.exit();
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    Object run(String script) {
        Object result = cx.evaluateString(scope, script, "script", 1, null);
        // Replies posted while the queue drains go onto its end, so one run follows a whole chain:
        // windowLoaded, main, instantiate, coreInstantiated, initialize.
        while (!posted.isEmpty()) {
            cx.evaluateString(scope, posted.poll(), "posted", 1, null);
        }
        // Only the first script's value is returned; the values of posted scripts are dropped.
        return result;
    }

    void start() throws Exception {
        run(read("stubs/js/v8.js"));
    }

    List<String> argsOfLast(String name) {
        // The arguments of the latest call by that name; a name never called gives index -1, and
        // get then throws.
        return args.get(calls.lastIndexOf(name));
    }

    @Test
    public void handshakeThenFirstWorldUnits() throws Exception {
        start();
        // The handshake is exactly these four calls in this order, with no world made yet.
        assertEquals(Arrays.asList("windowLoaded", "getRawData", "coreInstantiated", "coreInitialized"), calls);
        Map model = json.readValue(argsOfLast("coreInitialized").get(0), Map.class);
        assertEquals(Arrays.asList("w1", "w2", "w3"), model.get("viewFolderIds"));
        assertEquals(Arrays.asList("w2"), ((Map) model.get("worldIds")).get("w2"));
        assertEquals(768, ((Map) model.get("projectMetrics")).get("width"));

        // As WorldCreateTask asks for the first world.
        run("window.core.createWorld('w1')");
        // Indexes 4 and 5, because the first four entries are the handshake.
        assertEquals(Arrays.asList("transaction", "worldCreated"), calls.subList(4, 6));
        assertEquals("w1", argsOfLast("worldCreated").get(0));
        List<Map> ops = json.readValue(argsOfLast("transaction").get(0), List.class);
        List<String> image = new ArrayList<>();
        for (Map op : ops) {
            List a = (List) op.get("args");
            // An operation belongs to w1-image when that id is its first argument or its second,
            // as in addProxy with the world as parent; && binds before ||, and size > 1 keeps
            // get(1) in range.
            if (a.get(0).equals("w1-image") || a.size() > 1 && "w1-image".equals(a.get(1))) {
                image.add(op.get("functionName") + " " + json.writeValueAsString(a));
            }
        }
        assertEquals(Arrays.asList(
                "createProxy [\"w1-image\",{\"stype\":\"image\",\"type\":\"unit\",\"parent_ids\":[\"w1\"]}]",
                "setProperty [\"w1-image\",\"transform\",{\"left\":84,\"top\":120,\"width\":600,\"height\":400}]",
                "setProperty [\"w1-image\",\"source\",\"resources/demo-project/red.png\"]",
                "addProxy [\"w1\",\"w1-image\",0]",
                "addEventListener [\"w1-image\",\"tap\"]",
                "load [\"w1-image\"]"), image);
        assertEquals("createProxy", ops.get(0).get("functionName"));
        // The first operation creates the world proxy, whose flat_child_ids lists both of its
        // units.
        assertEquals(Arrays.asList("w1-image", "w1-text"), ((Map) ((List) ops.get(0).get("args")).get(1)).get("flat_child_ids"));
        assertTrue(json.writeValueAsString(ops).contains("[\"w1-text\",{\"stype\":\"Text\""));
    }

    @Test
    public void tapRunsGoToView() throws Exception {
        start();
        run("window.core.createWorld('w1')");
        // As TriggerEventRunnable reports the tap.
        run("window.core.triggerEvent('w1-image', 'tap')");
        assertEquals("goToView", calls.get(calls.size() - 1));
        // The tap's action on w1-image goes to w2.
        assertEquals(Arrays.asList("w2"), argsOfLast("goToView"));

        // As PSCProjectFolderActivity.launchCurrentState sends a start world.
        run("window.core.triggerFunction('eventsListener', 'launchActions', [[{ event: 'GotoviewActionEvent', params: { actionType: 1, targetUID: 'w1'} }]])");
        // A start action of type GotoviewActionEvent that targets w1 produces a goToView for w1.
        assertEquals(Arrays.asList("w1"), argsOfLast("goToView"));
    }

    @Test
    public void getAllResourceUrlsListsUnitResources() throws Exception {
        start();
        Object result = run("window.core.getAllResourceUrls(null)");
        // Keyed by unit id, each with its resource list, in the order the script builds the
        // object.
        assertEquals("{\"w1-image\":[{\"data\":\"resources/demo-project/red.png\"}],\"w3-lottie\":[{\"data\":\"resources/demo-project/extracts/anim.zip\"}],"
                + "\"w3-sequence\":[{\"data\":\"resources/demo-project/textures/seq.zip\"}],\"w3-hd\":[{\"data\":\"resources/demo-project/hd.png\"}]}", Context.toString(result));
    }

    @Test
    public void moduleResourcesOnlyWhenAskedOrDownloaded() throws Exception {
        // One world with a plain unit a and a unit b that belongs to module m1, so each listing
        // below can show whether b's resource is included.
        rawData = "[{\"worlds\":[{\"id\":\"w\",\"units\":["
                + "{\"id\":\"a\",\"stype\":\"image\",\"resources\":[{\"data\":\"r/a.png\"}]},"
                + "{\"id\":\"b\",\"stype\":\"image\",\"module\":\"m1\",\"resources\":[{\"data\":\"r/b.png\"}]}]}]}]";
        start();
        assertEquals("[{\"id\":\"m1\"}]",
                json.writeValueAsString(json.readValue(argsOfLast("coreInitialized").get(0), Map.class).get("moduleIds")));
        // With null, only the resources outside any module are listed.
        assertEquals("{\"a\":[{\"data\":\"r/a.png\"}]}", Context.toString(run("window.core.getAllResourceUrls(null)")));
        // Naming m1 adds b's resource.
        assertEquals("{\"a\":[{\"data\":\"r/a.png\"}],\"b\":[{\"data\":\"r/b.png\"}]}",
                Context.toString(run("window.core.getAllResourceUrls([\"m1\"])")));
        // As ModuleDownloadPager reports the downloaded modules; the removal refresh then asks with no ids.
        run("window.core.triggerFunction('moduleListener', 'addDownloadedModuleIds', [[\"m1\"]])");
        // After m1 is reported as downloaded, a call with no ids lists b as well.
        assertEquals("{\"a\":[{\"data\":\"r/a.png\"}],\"b\":[{\"data\":\"r/b.png\"}]}",
                Context.toString(run("window.core.getAllResourceUrls()")));
    }
}
