package app.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.dratazo.viewer.activity.publication.PublicationActivity;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import com.dratazo.viewer.activity.publications.publications.PublicationsListFragment;
import com.gospelurbain.radio.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.camera.marker.DeferredLayer;
import app.http.files.FileResponder;
import app.publications.viewholder.PublicationViewHolder;
import app.routing.RoutingHolder;
import app.scene.manager.ViewProxyManager;
import app.sync.DataStandIn;

/**
 * The user's path through the app as its launcher starts it, against the stand-in server: the
 * grid, a tap that downloads the sample publication pub-welcome, a tap that opens it on its first
 * world, and back to the grid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1400dp-h1800dp")
public class AppJourneyTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final DataStandIn standIn = new DataStandIn();
    private final AppHost host = new AppHost(null, null);

    @After
    public void tearDown() {
        // The folder screen is left open: the file server it started is stopped and its billing
        // client dropped, as its onDestroy does.
        if (FileResponder.instance != null) {
            FileResponder.instance.stop();
        }
        RoutingHolder.instance = null;
        standIn.stop();
    }

    private <T extends Activity> T last(Class<T> type) {
        for (int i = host.activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(host.activities.get(i))) {
                return type.cast(host.activities.get(i));
            }
        }
        return null;
    }

    private PublicationViewHolder welcome() {
        PublicationsActivity grid = last(PublicationsActivity.class);
        if (grid == null) {
            return null;
        }
        PublicationsListFragment list = (PublicationsListFragment) grid.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_publications_list);
        if (list == null || list.adapter == null) {
            return null;
        }
        for (int i = 0; i < list.adapter.publications.size(); i++) {
            if ("pub-welcome".equals(list.adapter.publications.get(i).getId())) {
                return (PublicationViewHolder) list.recyclerView.findViewHolderForAdapterPosition(i);
            }
        }
        return null;
    }

    private DeferredLayer world(PSCProjectFolderActivity folder, String id) {
        if (folder == null || folder.folderState == null || folder.folderState.v8Manager == null) {
            return null;
        }
        return (DeferredLayer) ((ViewProxyManager) folder.folderState.v8Manager).viewProxies.get(id);
    }

    @Test
    public void fromTheLauncherToTheFirstWorldAndBackToTheGrid() throws Exception {
        standIn.start(temp.newFolder(), false);
        assertEquals(LauncherActivity.class, host.launch(null).getClass());
        host.run(30000, () -> welcome() != null);
        PublicationViewHolder welcome = welcome();
        assertNotNull(welcome);

        // The first tap downloads it.
        welcome.root.performClick();
        host.run(30000, () -> welcome.publication.getDownloadState() == PSCPublication.PSCPublicationDownloadState.Finished
                && welcome.animation == null);
        assertTrue(welcome.publication.isDownloaded());

        // The second opens it: the loading screen, then the folder screen on w1.
        welcome.root.performClick();
        host.run(30000, () -> world(last(PSCProjectFolderActivity.class), "w1") != null
                && world(last(PSCProjectFolderActivity.class), "w1").running);
        assertNotNull(last(PublicationActivity.class));
        PSCProjectFolderActivity folder = last(PSCProjectFolderActivity.class);
        assertNotNull(folder);
        assertTrue(folder.folderState.v8Manager instanceof PSCV8Manager);
        assertEquals("w1", folder.folderView.getCurrentWorldId());
        assertTrue(world(folder, "w1").worldCreated);
        assertNotNull(((ViewProxyManager) folder.folderState.v8Manager).getViewProxy("w1-image"));
        assertEquals("pub-welcome", PSCViewer.getInstance().getCurrentDisplayingPublication().getId());

        // Back: ViewerEventHandler starts the grid again, asking it to reload its list.
        // It also has RefreshTask recreate this screen, whose onDestroy closes the publication
        // (CloseTask, off the main thread) under the new instance, so the main looper is not
        // run on.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        folder.onBackPressed();
        // The event is dispatched off the main thread, which starts the grid and posts RefreshTask.
        Intent grid = null;
        for (long end = System.currentTimeMillis() + 10000; grid == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            grid = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(grid);
        assertEquals(PublicationsActivity.class.getName(), grid.getComponent().getClassName());
        assertTrue(grid.getBooleanExtra(folder.getString(R.string.ext_need_reload), false));
    }
}
