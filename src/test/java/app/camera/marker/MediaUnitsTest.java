/*
 * Drives media units through a ViewProxyManager whose evaluateScript records each script instead
 * of running it. events() parses the recorded triggerEvent calls back into short strings for the
 * assertions. setUp makes a fresh activity, asset cache and world unit "w". unit() creates each
 * child under w, applies its properties and resumes it, and open() shows and attaches the world,
 * so tests call unit, then open, then invoke methods or set properties. server() starts the shared
 * local file server only for the tests that fetch over HTTP, and tearDown stops it.
 */
package app.camera.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dratazo.sdk.core.ui.activity.video.PSCVideoViewActivity;
import com.dratazo.sdk.core.ui.activity.webview.PSCWebViewActivity;
import com.dratazo.sdk.external.PSCViewer;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.http.files.FileResponder;
import app.scene.manager.AnimateAllRunnable;
import app.scene.manager.ViewProxyManager;
import app.sdk.events.ActivityTracker;
import app.util.AppContext;
import app.util.AssetCache;
import viewer.core.ViewerImpl;

/**
 * J26 to J32, J37: video, full-screen video, audio, the HTML widget and its bridge on the local
 * file server, the in-app browser, the PDF unit, the 3D/AR hand-off and vibration, driven through
 * ViewProxyManager as the script core's bridge calls reach it; the events they send back are kept.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaUnitsTest {
    /**
     * Lenient parsing lets test literals such as {stype: 'audio'} be written with unquoted names
     * and single quotes; Jackson reads objects as LinkedHashMap and arrays as ArrayList.
     */
    static final ObjectMapper JSON = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
            .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

    /**
     * A synchronized list, because scripts can arrive from a timer thread; events() still locks it
     * while iterating, as iteration over such a list requires.
     */
    final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());
    ViewProxyManager manager;
    Activity activity;
    GestureTransformLayout world;
    FileResponder server;

    @Before
    public void setUp() {
        AppContext.application = RuntimeEnvironment.getApplication();
        // The static cache is cleared first so initCache sets it up again for the application
        // assigned just above.
        AssetCache.fileCache = null;
        AssetCache.initCache();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ((ViewerImpl) PSCViewer.getInstance()).activityTracker = new ActivityTracker(AppContext.application, activity);
        manager = new ViewProxyManager("f", "[{\"folders\": []}]", null) {
            @Override
            public void evaluateScript(String script, ScriptCallback callback) {
                scripts.add(script);
            }
        };
        // The world starts with an empty, mutable flat_child_ids list that unit() appends each
        // child id to.
        manager.createViewProxy("w", map("{stype: 'TMWorld', type: 'unit', flat_child_ids: []}"));
        world = (GestureTransformLayout) manager.getViewProxy("w");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T parse(String json) {
        try {
            return (T) JSON.readValue(json, Object.class);
        } catch (Exception e) {
            throw new IllegalArgumentException(json, e);
        }
    }

    static HashMap<String, Object> map(String json) {
        return parse(json);
    }

    /** createProxy of a unit in the world, its properties, addProxy and load. */
    @SuppressWarnings("unchecked")
    <T> T unit(String id, String info, String... properties) {
        HashMap<String, Object> data = map(info);
        data.put("parent_ids", new ArrayList<>(Arrays.asList("w")));
        manager.createViewProxy(id, data);
        ((ArrayList<Object>) world.getData().get("flat_child_ids")).add(id);
        // Properties come as name and value pairs; an odd count makes properties[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < properties.length; i += 2) {
            manager.setProperty(id, properties[i], parse(properties[i + 1]));
        }
        // Only views that are a GestureTransformLayout are placed inside the world view; other
        // proxies are just resumed.
        if (manager.getViewProxy(id) instanceof GestureTransformLayout) {
            manager.reparentView("w", id, 0);
        }
        manager.getViewProxy(id).resume();
        return (T) manager.getViewProxy(id);
    }

    /** The world is shown and opened, which opens its units. */
    void open() {
        activity.setContentView(world, new FrameLayout.LayoutParams(800, 600));
        world.resume();
        world.attach();
        // Running the looper with no advance executes the tasks the attach posted.
        idle(0);
    }

    void call(String id, String method, String args) {
        manager.invokeMethod(id, method, parse(args));
    }

    static void idle(long millis) {
        // Robolectric's paused main looper moves its clock forward by the given time and runs
        // every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A media file the cache holds, known to the media player stand-in with its duration. */
    static String media(String path, int durationMillis) {
        String cached = AssetCache.resolveCachedPath(path);
        // ShadowMediaPlayer needs media info registered for a data source before a player can use
        // it; the duration given here is what playback and seeking see.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        return cached;
    }

    /** The events sent for a unit, as "NAME" or "NAME arg", in order. */
    List<String> events(String id) {
        List<String> result = new ArrayList<>();
        String prefix = "window.core.triggerEvent('" + id + "', '";
        synchronized (scripts) {
            for (String script : scripts) {
                if (script.startsWith(prefix)) {
                    String rest = script.substring(prefix.length());
                    int arg = rest.indexOf("['");
                    // For "window.core.triggerEvent('v', 'MARKER', ['m1'])", rest is "MARKER',
                    // ['m1'])". The name runs to the first quote, "MARKER", and the text between
                    // "['" and the next quote is "m1", giving "MARKER m1". Without "['", only the
                    // name is kept, and only the first argument is ever read.
                    result.add(rest.substring(0, rest.indexOf('\'')) + (arg < 0 ? "" : " " + rest.substring(arg + 2, rest.indexOf('\'', arg + 2))));
                }
            }
        }
        return result;
    }

    /** Waits (real time: the marker timer runs on its own thread) until the unit sent the event. */
    void awaitEvent(String id, String event) throws InterruptedException {
        // Up to 100 rounds of 100 ms looper time plus 50 ms real sleep; it returns without failing
        // if the event never comes, so the next assertion reports the failure.
        for (int i = 0; i < 100 && !events(id).contains(event); i++) {
            idle(100);
            Thread.sleep(50);
        }
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The app's file server, started as the folder screen starts it. Where another run of the app
     * on this machine holds its port, that one serves the same files.
     */
    void server() throws Exception {
        // The server is a shared static instance: it is created only if none exists, so tests
        // reuse it.
        if (FileResponder.instance == null) {
            FileResponder.instance = new FileResponder();
        }
        server = FileResponder.instance;
        try {
            server.start();
        } catch (java.net.BindException e) {
            server = null;
        }
    }

    @Test
    public void videoPlaysPausesSeeksAndFiresItsMarkers() throws Exception {
        media("media/clip.mp4", 3000);
        VideoWidget video = unit("v", "{stype: 'videoplayer', resources: {ressourceVideo: [{data: 'media/clip.mp4'}]}, properties: {isControls: false}}",
                "transform", "{left: 0, top: 0, width: 320, height: 180}",
                "markers", "{m1: {data: 0.5}, m2: {data: 1.5}}");
        open();
        assertNotNull(video.mediaPlayer);

        call("v", "play", "[]");
        assertTrue(video.videoView.isPlaying());
        // Playback runs in real time, so the test waits for the first marker at 0.5 s before
        // pausing.
        awaitEvent("v", "MARKER m1");
        call("v", "stop", "[false]");
        // stop with false pauses and reports OBJECT_PAUSED; stop with true, further down, rewinds
        // to 0 and reports OBJECT_STOPED.
        assertEquals(Arrays.asList("OBJECT_PLAYED", "MARKER m1", "OBJECT_PAUSED"), events("v"));

        // a seek onto a marker fires it; the position reads back in seconds
        manager.setProperty("v", "position", 1.5);
        idle(0);
        assertEquals(1.5f, ((Number) manager.getProperty("v", "position")).floatValue(), 0.01f);
        // The three events above come first, so the seek's marker is the fourth.
        assertEquals("MARKER m2", events("v").get(3));
        call("v", "togglePlayPause", "[]");
        assertTrue(video.videoView.isPlaying());
        call("v", "stop", "[true]");
        idle(0);
        assertEquals(0, video.videoView.getCurrentPosition());
        List<String> sent = events("v");
        assertEquals("OBJECT_STOPED", sent.get(sent.size() - 1));
        // a linked "markers" value of 0 goes to the first marker
        video.reportValue("markers", 0f, false);
        idle(0);
        assertEquals(0.5f, video.getPosition(), 0.01f);
    }

    @Test
    public void videoMarkerTimesGivenAsTextFireAndSeek() throws Exception {
        media("media/clip.mp4", 3000);
        unit("v", "{stype: 'videoplayer', resources: {ressourceVideo: [{data: 'media/clip.mp4'}]}, properties: {isControls: false}}",
                "transform", "{left: 0, top: 0, width: 320, height: 180}",
                "markers", "{m1: {data: '0.5'}, m2: {data: '1.5'}}");
        open();

        call("v", "play", "[]");
        awaitEvent("v", "MARKER m1");
        call("v", "stop", "[false]");
        manager.setProperty("v", "position", 1.5);
        idle(0);
        assertEquals(Arrays.asList("OBJECT_PLAYED", "MARKER m1", "OBJECT_PAUSED", "MARKER m2"), events("v"));
    }

    @Test
    public void fullScreenVideoOpensWithItsFileAndReportsClosing() {
        String file = media("media/clip.mp4", 3000);
        unit("fv", "{stype: 'video', resources: {ressourceVideo: [{data: 'media/clip.mp4'}]}}");
        open();

        call("fv", "open", "[]");
        idle(0);
        // The player is started for a result, so its closing can reach the unit through
        // onActivityResult.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PSCVideoViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(file, intent.getStringExtra("EXTRA_VideoViewActivityUrl"));
        assertEquals(Collections.singletonList("OBJECT_OPENED"), events("fv"));

        PSCVideoViewActivity player = Robolectric.buildActivity(PSCVideoViewActivity.class, intent).setup().get();
        idle(0);
        assertTrue(player.videoView.isPlaying());
        call("fv", "close", "[]");
        idle(0);
        assertTrue(player.isFinishing());
        // the folder activity hands every result to the units
        manager.getViewProxy("fv").onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("OBJECT_OPENED", "OBJECT_CLOSED"), events("fv"));
    }

    @Test
    public void audioPlaysWithItsVolumeAndRate() {
        media("media/tone.wav", 2000);
        AudioElement audio = unit("a", "{stype: 'audio'}", "isLoop", "false", "volume", "0.8");
        open();
        call("a", "retrieveSource", "[{data: 'media/tone.wav'}]");
        call("a", "play", "[]");
        idle(0);
        assertTrue(audio.player.isPlaying());
        assertEquals(0.8f, shadowOf(audio.player).getLeftVolume(), 0f);

        // Animates unit a's volume to 0.2 and rate to 1.5 over 0.2 in world w; the 500 ms idle
        // that follows outlasts it.
        new AnimateAllRunnable(manager, parse("[{animationUID: 'a1', proxyId: 'a', graphicProperties: {a: [{property: 'volume', value: 0.2}, {property: 'rate', value: 1.5}]}}]"), 0.2, "w").run();
        idle(500);
        // The left volume was checked at 0.8 before, so reading the right one here shows both
        // channels are set.
        assertEquals(0.2f, shadowOf(audio.player).getRightVolume(), 0.001f);
        assertEquals(1.5f, audio.rate, 0.001f);

        call("a", "pause", "[]");
        assertTrue(!audio.player.isPlaying());
        call("a", "stop", "[]");
        assertEquals(Arrays.asList("OBJECT_PLAYED", "animate", "OBJECT_PAUSED", "OBJECT_STOPED"), events("a"));
    }

    @Test
    public void vibrationPatternReachesTheVibrator() {
        manager.createViewProxy("projectListener", map("{type: 'unit'}"));
        // The text "100,200,300" becomes Android's pattern form with a leading delay of 0; a
        // repeat of -1 means it plays once.
        call("projectListener", "vibrate", "['100,200,300']");
        Vibrator vibrator = (Vibrator) AppContext.application.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(Arrays.equals(new long[]{0, 100, 200, 300}, shadowOf(vibrator).getPattern()));
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void htmlPageLoadsFromTheLocalServerAndItsBridgeGoesBothWays() throws Exception {
        // The unit names "web/page-extract/", and the expected URL below shows it loads from the
        // folder resolved for "web/page.zip".
        File page = write(new File(AssetCache.resolveCachedPath("web/page.zip"), "index.html"), "<p>hello</p>");
        WebViewHost html = unit("h", "{stype: 'html', htmlResource: {data: 'web/page-extract/'}, language: 'fr', properties: {title: 'T'}}",
                "markers", "{m1: {name: 'm1', ps_type: 'marker', data: {id: 'id1'}}}");
        open();
        WebView view = (WebView) html.webView;
        String url = shadowOf(view).getLastLoadedUrl();
        assertEquals("http://localhost:18618/" + page.getParent() + "/index.html", url);
        // Robolectric's WebView fetches nothing itself, so the server is started only for the
        // explicit get of the same URL.
        server();
        assertEquals("<p>hello</p>", get(url));

        // the page has loaded: it gets its initialize and language, then any event the script sends
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        manager.invokeMethod("h", "sendEvent", parse("['hello', [1]]"));
        idle(0);
        assertEquals("window.sendMessage && window.sendMessage(JSON.stringify({\"args\":[1],\"event\":\"hello\"}));",
                shadowOf(view).getLastEvaluatedJavascript());

        // the page's messages: a marker and a synchronized value
        Object bridge = shadowOf(view).getJavascriptInterface("WebViewAndroidBridge");
        // The bridge object is called by reflection with the JSON a page would send; "id1" matches
        // the data.id of marker m1.
        bridge.getClass().getMethod("send", String.class).invoke(bridge, "{\"event\": \"triggerMarker\", \"args\": \"id1\"}");
        assertTrue(scripts.contains("window.core.triggerEvent('h', 'MARKER', ['m1'])"));

        // the page asks for the location: the user's answer is handed on
        boolean[] granted = new boolean[1];
        // The callback records the allow flag, which stays false until the user answers the
        // dialog.
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:18618", (origin, allow, retain) -> granted[0] = allow);
        assertFalse(granted[0]);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(granted[0]);
    }

    @Test
    public void openUrlOpensTheBrowserScreen() {
        // openUrl is static and starts the browser from the tracked activity.
        PSCWebViewActivity.openUrl("https://example.org/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PSCWebViewActivity.class.getName(), intent.getComponent().getClassName());

        PSCWebViewActivity browser = Robolectric.buildActivity(PSCWebViewActivity.class, intent).setup().get();
        assertEquals("https://example.org/news", shadowOf(browser.webView).getLastLoadedUrl());
        // a link of another scheme goes to the app that handles it
        PSCWebViewActivity.openUrl("mailto:someone@example.org");
        // A mailto link gets an ACTION_VIEW intent instead of the browser screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pdfUnitLoadsItsFileFetchedFromItsUrl() throws Exception {
        File pdf = write(new File(activity.getFilesDir(), "docs/guide.pdf"), "%PDF-1.4\n%%EOF\n");
        server();
        MediaView media = unit("p", "{stype: 'html', mainUrl: 'http://localhost:18618" + pdf.getPath() + "'}");
        open();
        // The download runs off the main thread: this polls up to 100 times 50 ms until the PDF
        // view has a file.
        for (int i = 0; i < 100 && (media.player == null || ((PDFView) media.player).file == null); i++) {
            Thread.sleep(50);
            idle(0);
        }
        File loaded = ((PDFView) media.player).file;
        // The fetched file is stored in the cache directory under its own name and must hold the
        // same bytes.
        assertEquals(new File(activity.getCacheDir(), "guide.pdf"), loaded);
        assertEquals("%PDF-1.4\n%%EOF\n", new String(Files.readAllBytes(loaded.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void arIntentNamesTheSceneOnTheLocalServer() throws Exception {
        File model = AssetCache.getCacheFile("models/duck.zip");
        model.mkdirs();
        unit("o", "{stype: 'object3d', htmlResource: {data: 'models/duck-extract/'}, resources: [{path: 'models/duck-extract/'}], properties: {path: 'duck.glb', arMode: true}}");
        open();
        ArWebViewHost host = (ArWebViewHost) manager.getViewProxy("o");
        WebView view = (WebView) host.webView;
        // The page has to be marked as loaded before activateAR is handed to it.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        manager.invokeMethod("o", "sendEvent", parse("['activateAR']"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.ar.core", intent.getPackage());
        // The AR intent carries the model's URL on the local server and asks for the AR mode in
        // its query.
        assertEquals("http://localhost:18618/" + model.getPath() + "/duck.glb", intent.getData().getQueryParameter("file"));
        assertEquals("ar_preferred", intent.getData().getQueryParameter("mode"));
    }
}
