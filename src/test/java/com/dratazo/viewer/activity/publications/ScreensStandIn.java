package com.dratazo.viewer.activity.publications;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dratazo.sdk.external.PSCChannel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publications.publications.PublicationsListFragment;
import com.gospelurbain.radio.R;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.notify.NotificationBus;
import app.sdk.events.ActivityTracker;
import app.sync.ChannelSyncTask;
import app.sync.DataStandIn;
import app.sync.SyncCallback;
import app.util.AppContext;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import viewer.core.ViewerImpl;

/**
 * For the screens' tests: the stand-in server over a copy of stubs/data (DataStandIn), a channel
 * made current as the launcher does (ChannelSyncTask), and the publications screen started.
 */
public class ScreensStandIn extends DataStandIn {

    /** The sample channel's publications that the screens' tests name (the sample may list more). */
    public static final String[] PUBLICATIONS = {"pub-welcome", "pub-tour", "pub-members", "pub-scene", "pub-sensors"};

    /**
     * Also lists only PUBLICATIONS in the copied sample channel, installs Picasso's provider from
     * the manifest, which Android creates at process start, and the foreground activity tracker
     * that LauncherActivity.onReady makes.
     */
    @Override
    public void start(File folder, boolean development) throws IOException {
        super.start(folder, development);
        File demo = new File(folder, "channels/demo.json");
        ObjectMapper json = new ObjectMapper();
        ObjectNode channel = (ObjectNode) json.readTree(demo);
        ArrayNode publications = channel.putArray("publications");
        for (String id : PUBLICATIONS) {
            publications.addObject().put("publication_id", id);
        }
        json.writeValue(demo, channel);
        Robolectric.setupContentProvider(PicassoProvider.class);
        ((ViewerImpl) PSCViewer.getInstance()).activityTracker = new ActivityTracker(AppContext.getApplication(), null);
    }

    /** Also drops the banners and bus listeners left by the test's screens (never destroyed). */
    @Override
    public void stop() {
        super.stop();
        Crouton.cancelAllCroutons();
        NotificationBus.instance = null;
    }

    /** Makes channel the current one and syncs it, as LauncherActivity.loadChannel does. */
    public static void makeCurrent(PSCChannel channel) throws Exception {
        CompletableFuture<PSCException> done = new CompletableFuture<>();
        new ChannelSyncTask(channel, new SyncCallback() {
            @Override
            public void onSyncSuccess(PSCChannel synced) {
                done.complete(null);
            }

            @Override
            public void onSyncError(PSCChannel synced, PSCException error) {
                done.complete(error);
            }
        }).run();
        while (!done.isDone()) {
            idle();
        }
        assertNull(done.get(1, TimeUnit.SECONDS));
    }

    /** The default channel (res/values/channel.xml) made current, then the publications screen. */
    public PublicationsActivity openGrid(File folder) throws Exception {
        start(folder, false);
        makeCurrent(PSCViewer.getInstance().getDefaultChannel());
        return openGrid();
    }

    /** The publications screen, once its grid shows every publication of the current channel. */
    public static PublicationsActivity openGrid() {
        PSCChannel channel = PSCViewer.getInstance().getCurrentChannel();
        return openGridWhere(fragment -> fragment.adapter.getItemCount() == channel.getPublications().size());
    }

    public static PublicationsActivity openGridWhere(Predicate<PublicationsListFragment> shown) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicationsActivity.class);
        PublicationsActivity activity = Robolectric.buildActivity(PublicationsActivity.class, intent).setup().get();
        PublicationsListFragment fragment = fragment(activity);
        waitFor(() -> shown.test(fragment) && fragment.recyclerView.findViewHolderForAdapterPosition(0) != null);
        return activity;
    }

    public static PublicationsListFragment fragment(PublicationsActivity activity) {
        return (PublicationsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_publications_list);
    }

    /** Runs the main looper (and lets background threads and timers go on) until done, 30 s at most. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("condition not met in 30 s");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
