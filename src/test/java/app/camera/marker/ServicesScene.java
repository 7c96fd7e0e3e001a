package app.camera.marker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCViewer;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.http.files.FileResponder;
import app.routing.RoutingHolder;
import app.run.AppHost;
import app.scene.manager.ViewProxyManager;
import app.sdk.events.ActivityTracker;
import app.sync.ChannelSyncTask;
import app.sync.DataStandIn;
import app.sync.SyncCallback;
import app.ui.folder.WorldHolder;
import app.util.AppContext;
import app.world.view.WorldFragment;
import viewer.core.ViewerImpl;

/**
 * For the services' tests: the stand-in server over a copy of stubs/data, the demo channel synced
 * as the launcher syncs it (the channel's settings from the server's data), and the app started
 * from its launcher by the host, a publication opened from the grid; taps on its units.
 */
public class ServicesScene {
    public final DataStandIn standIn = new DataStandIn();
    public AppHost host;
    public PSCChannel channel;
    public PSCProjectFolderActivity folder;
    public ViewProxyManager units;

    /** Starts the server; channelSettings are written into the demo channel's data. */
    public void start(File data, Map<String, Object> channelSettings) throws Exception {
        if (AppContext.application == null) {
            PSCViewer.setApplication(RuntimeEnvironment.getApplication());
        }
        standIn.start(data, false);
        // The state the folder activity's onDestroy resets: an earlier test's activity was not closed.
        RoutingHolder.instance = null;
        WorldFragment.firstLoad = true;
        WorldHolder.pendingSelect = true;
        SnapScrollLayout.pageCache = new HashMap<>();
        File file = new File(data, "channels/demo.json");
        ObjectMapper json = new ObjectMapper();
        Map<String, Object> demo = json.readValue(file, Map.class);
        demo.putAll(channelSettings);
        json.writeValue(file, demo);
        host = new AppHost(null, null);
        // The launcher's tracker names the foreground activity.
        ((ViewerImpl) PSCViewer.getInstance()).activityTracker = new ActivityTracker(RuntimeEnvironment.getApplication(), null);
    }

    /** The launcher's sync of the default channel; returns its error, or null. */
    public PSCException sync() throws Exception {
        channel = PSCViewer.getInstance().getDefaultChannel();
        CompletableFuture<PSCException> done = new CompletableFuture<>();
        new ChannelSyncTask(channel, new SyncCallback() {
            @Override
            public void onSyncSuccess(PSCChannel channel) {
                done.complete(null);
            }

            @Override
            public void onSyncError(PSCChannel channel, PSCException error) {
                done.complete(error);
            }
        }).run();
        run(20000, done::isDone);
        return done.get(1, TimeUnit.SECONDS);
    }

    /** Starts the app from its launcher, opens the publication from the grid and waits for its world's units. */
    public void open(String publicationId) throws Exception {
        host.launch(null);
        host.step("open:" + publicationId);
        folder = host.last(PSCProjectFolderActivity.class);
        units = host.units();
        run(20000, () -> units.viewProxies.containsKey("extra-image"));
    }

    public void run(long millis, BooleanSupplier done) throws Exception {
        host.run(millis, done);
    }

    /** A finger down and up in the middle of the unit's view; the next tap comes too late to double it. */
    public void tap(String unitId) {
        View view = (View) units.viewProxies.get(unitId);
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
    }

    public boolean shown(String unitId) {
        Object unit = units.viewProxies.get(unitId);
        return unit instanceof View && ((View) unit).getVisibility() == View.VISIBLE;
    }

    public void stop() {
        // As the folder activity's onDestroy does (its activity is not closed here): the app's file
        // server is stopped.
        if (FileResponder.instance != null) {
            FileResponder.instance.stop();
        }
        standIn.stop();
    }
}
