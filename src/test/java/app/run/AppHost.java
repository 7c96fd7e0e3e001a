package app.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.vending.billing.InAppBillingService;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import com.dratazo.viewer.activity.publications.publications.PublicationsListFragment;
import com.gospelurbain.radio.R;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.camera.marker.DeferredLayer;
import app.camera.marker.WebViewHost;
import app.camera.marker.MarkerDetector;
import app.publications.viewholder.PublicationViewHolder;
import app.scene.detectors.AudioLevelMonitor;
import app.scene.detectors.BaseSensorListener;
import app.scene.detectors.CameraSessionManager;
import app.scene.manager.ViewProxyManager;
import f.p.b.i.l.f.j2.ble.BLEDetector;
import io.fotoapparat.Fotoapparat;
import opencv.features.FeatureExtractor;

/**
 * Does the host's part for the app under Robolectric: starts the launcher activity the manifest
 * names, runs the main looper, starts each activity the app asks for, and reports every window
 * (activity or dialog) whose shown texts, images or progress bars change: its name and texts to
 * out, a PNG of it to pngs. Google Play's billing service, which the app binds to, is the stand-in
 * (it answers unpaid). An activity that finishes is destroyed; a single-top or single-task one
 * that is open gets the intent that starts it again (single-task first closes those above it).
 * The start command's steps (step) act as the user does. The media player plays the app's files
 * for the length they hold (WAV, MP4); what it plays, what vibrates and the activities of other
 * apps the app starts are printed; an activity started for a result hands it back as it finishes.
 * A web view loads the page it is given (printed with its size) and tells its client it finished;
 * the scripts the app runs in it are printed.
 */
public class AppHost {
    public final List<Activity> activities = new ArrayList<>();
    public final Map<String, List<String>> shown = new HashMap<>();
    /** The intents the app started that no activity of its own takes (another app's). */
    public final List<Intent> elsewhere = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private final Set<Activity> paused = new HashSet<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final Map<Object, String> heard = new HashMap<>();
    private final Map<WebView, String> pages = new HashMap<>();
    private final Map<String, List<String>> seen = new HashMap<>();
    private final PrintStream out;
    private final File pngs;
    private int count;

    public AppHost(PrintStream out, File pngs) {
        this.out = out;
        this.pngs = pngs;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService());
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The media player with the speed the app sets (Robolectric's keeps none): @Config(shadows = AppHost.Player.class). */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    /** A file's media info: its duration from a WAV header (data size / byte rate) or an MP4 movie header (mvhd), else none. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            File file = new File(path(source));
            if (!file.isFile()) {
                return null;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            String text = new String(bytes, "ISO-8859-1");
            if (text.startsWith("RIFF") && text.startsWith("WAVE", 8)) {
                ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                return new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(text.indexOf("data") + 4) * 1000L / wav.getInt(28)), 0);
            }
            int mvhd = text.indexOf("mvhd");
            if (mvhd < 0) {
                return null;
            }
            ByteBuffer header = ByteBuffer.wrap(bytes, mvhd + 4, bytes.length - mvhd - 4);
            boolean longTimes = header.get() == 1;
            header.position(mvhd + (longTimes ? 24 : 16));
            long scale = header.getInt();
            long duration = longTimes ? header.getLong() : header.getInt() & 0xffffffffL;
            return new ShadowMediaPlayer.MediaInfo((int) (duration * 1000 / scale), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** The path or URL a media player was given. */
    private static String path(DataSource source) throws Exception {
        Field field = DataSource.class.getDeclaredField("dataSource");
        field.setAccessible(true);
        return (String) field.get(source);
    }

    /**
     * Gives the device its sensors, microphone, GPS, Bluetooth LE (on) and back camera, and the app
     * the permissions its manifest asks for (as the user accepts them); installs the manifest's
     * content providers, as Android does when the process starts, then starts the launcher, or the
     * activity the manifest opens the link with.
     */
    public Activity launch(Uri link) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (String feature : new String[] {PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_SENSOR_GYROSCOPE,
                PackageManager.FEATURE_MICROPHONE, PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_BLUETOOTH_LE}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY}) {
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(type));
        }
        BluetoothAdapter bluetooth = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(bluetooth).setIsMultipleAdvertisementSupported(true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf((Application) app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(app.getPackageName());
        intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return start(intent, -1);
    }

    private Activity start(Intent intent, int requestCode) throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        for (int i = activities.size() - 1; i >= 0 && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE; i--) {
            Activity open = activities.get(i);
            if (open.getClass().getName().equals(info.name) && !open.isFinishing()) {
                for (Activity above : activities.subList(i + 1, activities.size())) {
                    above.finish();
                }
                pause(activities.get(activities.size() - 1));
                controllers.get(open).newIntent(intent);
                destroyFinished();
                return open;
            }
            if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && !open.isFinishing()) {
                break;
            }
        }
        Activity caller = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (caller != null) {
            pause(caller);
        }
        Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller.get());
        controllers.put(controller.get(), controller);
        if (requestCode >= 0) {
            callers.put(controller.get(), caller);
        }
        return controller.get();
    }

    /** An activity is paused before another comes over it, as Android does. */
    private void pause(Activity activity) {
        if (paused.add(activity)) {
            controllers.get(activity).pause();
        }
    }

    /** Destroys the activities that finished, and resumes the one then on top. */
    private void destroyFinished() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.isFinishing()) {
                pause(activity);
                activities.remove(activity);
                paused.remove(activity);
                controllers.remove(activity).stop().destroy();
                Activity caller = callers.remove(activity);
                if (caller != null) {
                    shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
            }
        }
        if (!activities.isEmpty() && paused.remove(activities.get(activities.size() - 1))) {
            controllers.get(activities.get(activities.size() - 1)).resume();
        }
    }

    /** The newest open activity of the type, or null. */
    public <T extends Activity> T last(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(activities.get(i)) && !activities.get(i).isFinishing()) {
                return type.cast(activities.get(i));
            }
        }
        return null;
    }

    /** The open publication's script units, or null. */
    public ViewProxyManager units() {
        PSCProjectFolderActivity folder = last(PSCProjectFolderActivity.class);
        return folder == null || folder.folderState == null ? null : (ViewProxyManager) folder.folderState.v8Manager;
    }

    /** The id of the world shown once it runs, or null. */
    public String world() {
        PSCProjectFolderActivity folder = last(PSCProjectFolderActivity.class);
        if (units() == null || folder.folderView == null || folder.folderView.getCurrentWorldId() == null) {
            return null;
        }
        Object world = units().viewProxies.get(folder.folderView.getCurrentWorldId());
        return world instanceof DeferredLayer && ((DeferredLayer) world).running ? folder.folderView.getCurrentWorldId() : null;
    }

    /** The grid's tile of the publication, scrolled to, or null. */
    public PublicationViewHolder tile(String publicationId) {
        PublicationsActivity grid = last(PublicationsActivity.class);
        PublicationsListFragment list = grid == null ? null : (PublicationsListFragment) grid.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_publications_list);
        for (int i = 0; list != null && list.adapter != null && i < list.adapter.publications.size(); i++) {
            if (publicationId.equals(list.adapter.publications.get(i).getId())) {
                list.recyclerView.scrollToPosition(i);
                return (PublicationViewHolder) list.recyclerView.findViewHolderForAdapterPosition(i);
            }
        }
        return null;
    }

    /**
     * One step of the start command, then two seconds of the app running:
     * open:ID taps the publication's tile in the grid (a tap downloads it, the next opens it) and
     * waits for its first world; tap:UNIT is a finger down and up in the middle of the open
     * publication's unit; menu opens the folder screen's drawer; back presses back on the newest
     * activity (which closes its drawer first where one is open); wait:N runs the app N seconds;
     * push:TEXT delivers a push to the app's messaging service, taps its notification and names the
     * activity then in front;
     * drag:UNIT:DX:DY is a finger through the window from the middle of the unit, moved by DX, DY
     * pixels (a swipe, a scroll, a drag and drop; with 0:0 a touch the activity sees, as the idle
     * reset needs); feed:INPUT[:VALUE] gives the device an input (feed).
     */
    public void step(String step) throws Exception {
        String[] parts = step.split(":", 2);
        if (out != null) {
            out.println("step " + step);
        }
        if (parts[0].equals("open")) {
            run(30000, () -> tile(parts[1]) != null);
            PublicationViewHolder tile = tile(parts[1]);
            if (!tile.publication.isDownloaded()) {
                tile.root.performClick();
                run(60000, () -> tile.publication.isDownloaded() && !tile.publication.isDownloading() && tile.animation == null);
            }
            tile.root.performClick();
            run(30000, () -> world() != null);
        } else if (parts[0].equals("tap")) {
            View view = (View) units().viewProxies.get(parts[1]);
            long time = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        } else if (parts[0].equals("menu")) {
            ((DrawerLayout) last(PSCProjectFolderActivity.class).findViewById(R.id.psc_project_folder_drawer_layout)).openDrawer(Gravity.START, false);
        } else if (parts[0].equals("back")) {
            Activity top = activities.get(activities.size() - 1);
            top.onBackPressed();
            // An open drawer is what back closes: it slides shut as frames are drawn, and the host
            // draws none, so its slide is moved on each turn until it is shut.
            View content = ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0);
            if (content instanceof DrawerLayout) {
                run(2000, () -> {
                    content.computeScroll();
                    return !((DrawerLayout) content).isDrawerOpen(Gravity.START);
                });
            }
        } else if (parts[0].equals("wait")) {
            run(Long.parseLong(parts[1]) * 1000, () -> false);
        } else if (parts[0].equals("push")) {
            push(parts[1]);
        } else if (parts[0].equals("click")) {
            click((WebView) ((WebViewHost) units().viewProxies.get(parts[1])).webView);
        } else if (parts[0].equals("drag")) {
            String[] move = parts[1].split(":");
            drag(move[0], Float.parseFloat(move[1]), Float.parseFloat(move[2]));
        } else if (parts[0].equals("feed")) {
            feed(parts[1].split(":", 2));
            run(1000, () -> false);
            // The newest window is shown again, to show what the input changed.
            seen.remove(activities.get(activities.size() - 1).getClass().getSimpleName());
        } else {
            throw new IllegalArgumentException(step);
        }
        run(2000, () -> false);
        if (out != null && world() != null) {
            out.println("world " + world());
        }
    }

    /** Delivers a push with the text to the app's messaging service, prints its notification and taps it. */
    private void push(String text) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()).putExtra("message", text);
        ResolveInfo service = app.getPackageManager().resolveService(push, 0);
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), push).create().startCommand(0, 1);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        if (out != null) {
            out.println("notification " + shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText()
                    + ", opens " + tap.getComponent().getClassName().replaceAll(".*\\.", "") + " " + tap.getStringExtra("psc_p_id"));
        }
        notification.contentIntent.send();
        run(2000, () -> false);
        if (out != null) {
            out.println("in front " + activities.get(activities.size() - 1).getClass().getSimpleName());
        }
    }

    /**
     * click:UNIT clicks the first button of the unit's page: its onclick runs (Rhino) with the
     * JavaScript interfaces the app added to the web view under the names it uses.
     */
    private void click(WebView page) {
        Matcher button = Pattern.compile("<button[^>]*onclick=\"([^\"]*)\"").matcher(pages.get(page));
        button.find();
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            js.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            Scriptable scope = js.initStandardObjects();
            for (Matcher name = Pattern.compile("([A-Za-z_]\\w*)\\.").matcher(button.group(1)); name.find(); ) {
                Object bridge = shadowOf(page).getJavascriptInterface(name.group(1));
                if (bridge != null) {
                    ScriptableObject.putProperty(scope, name.group(1), org.mozilla.javascript.Context.javaToJS(bridge, scope));
                }
            }
            js.evaluateString(scope, button.group(1), "onclick", 1, null);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /** A web view's newly given page: fetched and printed, then its client told it finished. */
    private void load(WebView page, String url) {
        String body = "", status;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            status = connection.getResponseCode() + ", " + body.length() + " chars";
        } catch (Exception e) {
            status = e.toString();
        }
        if (out != null) {
            out.println("page: " + url + " -> " + status);
        }
        pages.put(page, body);
        if (shadowOf(page).getWebViewClient() != null) {
            shadowOf(page).getWebViewClient().onPageFinished(page, url);
        }
    }

    /** The web views in the window. */
    private static void webViews(View view, List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            webViews(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /**
     * A finger through the newest activity's window (as a user's touch, so the activity sees the
     * interaction): down in the middle of the unit, moves of at most 4 px 5 ms apart (so the unit
     * sees the move before a parent pager's slop) by dx, dy in all, up; the looper runs after.
     */
    private void drag(String unit, float dx, float dy) {
        View view = (View) units().viewProxies.get(unit);
        Activity activity = activities.get(activities.size() - 1);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        int moves = (int) Math.max(1, Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) / 4));
        for (int i = 1; i <= moves; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 5 * i, MotionEvent.ACTION_MOVE, x + dx * i / moves, y + dy * i / moves, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 5 * moves, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * feed:INPUT[:VALUE] gives the device an input, as Robolectric's shadows let it: shake (two
     * accelerometer readings, the second a jolt), blow (a loud microphone for 80 ms), rotate
     * (the device turned about its z axis at 1 rad/s for 2 s), location:LAT;LNG (a GPS fix),
     * network:off or network:on, beacon (an Eddystone-UID beacon at -60 dBm, namespace 00112233445566778899,
     * instance aabbccddeeff), ble:TEXT (TEXT written by a phone to each characteristic of the
     * BLE detector's GATT server) and camera:PNG (a preview frame showing the PNG file's gray, on
     * gray, to each open camera; it waits for the recognizers to look at it). The app first runs
     * (up to 10 s) until the detector the input reaches listens, as its world's WORLD_LOADED starts
     * it; the network's until its callback is registered (it subscribes on the io thread).
     */
    private void feed(String[] input) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        BluetoothAdapter bluetooth = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        String detectorId = Map.of("shake", "accelerometerDetector", "blow", "blowDetector", "rotate", "motionDetector",
                "location", "locationDetector", "beacon", "beaconDetector", "ble", "bleDetector").get(input[0]);
        run(10000, () -> input[0].equals("network") ? !shadowOf(connectivity).getNetworkCallbacks().isEmpty()
                : detectorId == null || ((BaseSensorListener) units().viewProxies.get(detectorId)).listening);
        if (input[0].equals("shake")) {
            sense(sensors, Sensor.TYPE_ACCELEROMETER, 1f, 2f, 9.8f);
            sense(sensors, Sensor.TYPE_ACCELEROMETER, 15f, 5f, 9.8f);
        } else if (input[0].equals("rotate")) {
            sense(sensors, Sensor.TYPE_MAGNETIC_FIELD, 20f, 5f, -40f);
            sense(sensors, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
            for (int i = 0; i < 20; i++) {
                sense(sensors, Sensor.TYPE_GYROSCOPE, 0f, 0f, 1f);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
            }
        } else if (input[0].equals("blow")) {
            AudioLevelMonitor monitor = (AudioLevelMonitor) units().viewProxies.get("blowDetector");
            // Robolectric ends the endless animator that reads the microphone after two runs (600 ms): it is started again.
            monitor.animator.start();
            long end = SystemClock.uptimeMillis() + 80;
            // Loud for 80 ms, then the room's low noise (Robolectric's recorder reads 0, which a device never does).
            monitor.recorder = new MediaRecorder() {
                @Override
                public int getMaxAmplitude() {
                    return SystemClock.uptimeMillis() < end ? 30000 : 300;
                }
            };
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
        } else if (input[0].equals("location")) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(input[1].split(";")[0]));
            location.setLongitude(Double.parseDouble(input[1].split(";")[1]));
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            location.setAccuracy(5);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        } else if (input[0].equals("network")) {
            boolean on = input[1].equals("on");
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, on, on));
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                if (on) {
                    callback.onAvailable(ShadowNetwork.newInstance(1));
                } else {
                    callback.onLost(ShadowNetwork.newInstance(1));
                }
            }
        } else if (input[0].equals("beacon")) {
            byte[] eddystoneUid = {2, 1, 6, 3, 3, (byte) 0xaa, (byte) 0xfe, 0x17, 0x16, (byte) 0xaa, (byte) 0xfe, 0x00, (byte) 0xee,
                    0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99,
                    (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff, 0, 0};
            ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                    ReflectionHelpers.ClassParameter.from(byte[].class, eddystoneUid));
            ScanResult result = new ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:55"), record, -60, 0);
            for (ScanCallback callback : shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        } else if (input[0].equals("ble")) {
            BLEDetector detector = (BLEDetector) units().viewProxies.get("bleDetector");
            for (BluetoothGattService service : detector.gattServer.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    detector.gattServerCallback.onCharacteristicWriteRequest(bluetooth.getRemoteDevice("00:11:22:33:44:66"), 1,
                            characteristic, false, false, 0, input[1].getBytes());
                }
            }
        } else if (input[0].equals("camera")) {
            camera(input[1]);
        } else {
            throw new IllegalArgumentException(input[0]);
        }
    }

    /** A reading of the device's sensor of the type, to the listeners registered for it. */
    private static void sense(SensorManager sensors, int type, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A preview frame (NV21) of the picture's gray at (60, 40) on gray, after the recognizers are ready for it. */
    private void camera(String png) throws Exception {
        List<MarkerDetector> recognizers = new ArrayList<>();
        // The world's units may still be on their way: the app runs until its recognizers and camera are there.
        run(20000, () -> {
            recognizers.clear();
            for (Object unit : units().viewProxies.values()) {
                if (unit instanceof MarkerDetector) {
                    recognizers.add((MarkerDetector) unit);
                }
            }
            CameraSessionManager camera = (CameraSessionManager) units().viewProxies.get("cameraDetector");
            return !recognizers.isEmpty() && camera != null && !camera.sessions.isEmpty() && recognizers.stream()
                    .allMatch(recognizer -> recognizer.matcher != null && ((FeatureExtractor) recognizer.matcher).listener != null);
        });
        byte[] file = Files.readAllBytes(new File(png).toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(file, 0, file.length);
        for (Fotoapparat session : ((CameraSessionManager) units().viewProxies.get("cameraDetector")).sessions.values()) {
            Camera camera = ReflectionHelpers.getField(session, "camera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            byte[] nv21 = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(nv21, (byte) 128);
            for (int y = 0; y < picture.getHeight() && y + 40 < size.height; y++) {
                for (int x = 0; x < picture.getWidth() && x + 60 < size.width; x++) {
                    int pixel = picture.getPixel(x, y);
                    nv21[(y + 40) * size.width + x + 60] = (byte) ((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000);
                }
            }
            List<Long> looked = new ArrayList<>();
            for (MarkerDetector recognizer : recognizers) {
                looked.add(recognizer.executor.getCompletedTaskCount());
            }
            shadowOf(camera).invokePreviewCallback(nv21);
            run(20000, () -> {
                for (int i = 0; i < recognizers.size(); i++) {
                    if (recognizers.get(i).executor.getCompletedTaskCount() == looked.get(i)) {
                        return false;
                    }
                }
                return true;
            });
        }
    }

    /** Runs the app for the given real time, or until done says so; its clock moves with it. */
    public void run(long millis, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            // The app's clock keeps up with the real time that passed (at least 20 ms a turn), as a busy machine's would.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(20, now - last)));
            last = now;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ShadowActivity.IntentForResult forResult = next == null ? null : shadowOf(activities.get(0)).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent == next) {
                shadowOf(activities.get(0)).getNextStartedActivityForResult();
            }
            if (next != null && next.getComponent() == null) {
                elsewhere.add(next);
                if (out != null) {
                    out.println("started: " + next.getAction() + " " + next.getPackage() + " " + next.getData());
                }
            } else if (next != null) {
                start(next, forResult != null && forResult.intent == next ? forResult.requestCode : -1);
            }
            for (ShadowMediaPlayer player : players) {
                if (player.getDataSource() != null) {
                    hear(player, new File(path(player.getDataSource())).getName() + " " + player.getState() + ", volume " + player.getLeftVolume()
                            + (player instanceof Player ? ", speed " + ((Player) player).params.getSpeed() : ""),
                            " at " + player.getCurrentPositionRaw() + " of " + player.getDurationRaw() + " ms");
                }
            }
            ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
            if (vibrator.getPattern() != null) {
                hear("vibrator", Arrays.toString(vibrator.getPattern()) + " repeat " + vibrator.getRepeat(), "");
            }
            destroyFinished();
            List<WebView> views = new ArrayList<>();
            for (Activity activity : activities) {
                if (!activity.isFinishing()) {
                    report(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
                    webViews(activity.getWindow().getDecorView(), views);
                }
            }
            for (WebView page : views) {
                String url = shadowOf(page).getLastLoadedUrl();
                if (url != null && !url.equals(heard.put(page, url))) {
                    load(page, url);
                }
                if (shadowOf(page).getLastEvaluatedJavascript() != null) {
                    hear(Arrays.asList(page), shadowOf(page).getLastEvaluatedJavascript(), "");
                }
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                report("Dialog", dialog.getWindow().getDecorView());
            }
            Thread.sleep(20);
        }
    }

    /** Prints what the device does (a player's state, a vibration, a page's script) as it changes. */
    private void hear(Object what, String state, String detail) {
        if (!state.equals(heard.put(what, state)) && out != null) {
            out.println((what instanceof String ? what : what instanceof List ? "page script" : "player") + ": " + state + detail);
        }
    }

    private void report(String name, View window) throws Exception {
        List<String> texts = new ArrayList<>();
        List<String> shows = new ArrayList<>();
        collect(window, texts, shows);
        if (shows.equals(seen.put(name, shows))) {
            return;
        }
        shown.put(name, texts);
        if (out != null) {
            out.println(name + ": " + texts);
        }
        if (pngs != null && window.getWidth() > 0 && window.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            pngs.mkdirs();
            File file = new File(pngs, String.format("%02d-%s.png", ++count, name));
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            if (out != null) {
                out.println("  " + file.getPath());
            }
        }
    }

    /** The visible texts, and what shows: those texts, images with a picture, progress bars. */
    private static void collect(View view, List<String> texts, List<String> shows) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
            shows.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            shows.add("image " + System.identityHashCode(((ImageView) view).getDrawable()));
        } else if (view instanceof ProgressBar) {
            shows.add("progress");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, shows);
            }
        }
    }
}
