package app.run;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Vibrator;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.launch.LauncherActivity;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import com.github.barteksc.pdfviewer.PDFView;
import com.gospelurbain.radio.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import app.camera.marker.DeferredLayer;
import app.camera.marker.MediaView;
import app.camera.marker.VideoWidget;
import app.http.files.FileResponder;
import app.routing.RoutingHolder;
import app.sync.DataStandIn;
import app.util.AssetCache;

/**
 * The user's path through the app as its launcher starts it, against the stand-in server: the
 * grid, a tap that downloads the sample publication pub-welcome, a tap that opens it on its first
 * world, a tap on a unit that goes to another world, its drawer opened and closed, and back to the
 * grid (AppHost.step, as the start command's steps).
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
        // Where a step failed with the folder screen open: its file server is stopped and its
        // billing client dropped, as its onDestroy does.
        if (FileResponder.instance != null) {
            FileResponder.instance.stop();
        }
        RoutingHolder.instance = null;
        standIn.stop();
    }

    @Test
    public void fromTheLauncherToTheFirstWorldAnotherWorldAndBackToTheGrid() throws Exception {
        standIn.start(temp.newFolder(), false);
        assertEquals(LauncherActivity.class, host.launch(null).getClass());

        // The start command's steps: a tap on the tile downloads it, the next opens it on w1.
        host.step("open:pub-welcome");
        assertTrue(host.tile("pub-welcome") == null || host.tile("pub-welcome").publication.isDownloaded());
        PSCProjectFolderActivity folder = host.last(PSCProjectFolderActivity.class);
        assertTrue(folder.folderState.v8Manager instanceof PSCV8Manager);
        assertEquals("w1", host.world());
        assertTrue(((DeferredLayer) host.units().viewProxies.get("w1")).worldCreated);
        assertNotNull(host.units().getViewProxy("w1-image"));
        assertEquals("pub-welcome", PSCViewer.getInstance().getCurrentDisplayingPublication().getId());

        // The picture's tap action goes to w2.
        host.step("tap:w1-image");
        assertEquals("w2", host.world());

        // The drawer, the app's own menu, opens over the world; back closes it.
        host.step("menu");
        DrawerLayout drawer = folder.findViewById(R.id.psc_project_folder_drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        host.step("back");
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals("w2", host.world());

        // Back: the grid comes back (asked to reload), the folder screen is finished and its
        // publication closed.
        host.step("back");
        assertTrue(host.activities.get(host.activities.size() - 1) instanceof PublicationsActivity);
        assertTrue(folder.isDestroyed());
        assertNull(host.last(PSCProjectFolderActivity.class));
        assertNull(PSCViewer.getInstance().getCurrentDisplayingPublication());
        assertTrue(host.last(PublicationsActivity.class).getIntent().getBooleanExtra(folder.getString(R.string.ext_need_reload), false));
    }

    /** J1/J12: a link naming a publication and a world opens the publication on that world. */
    @Test
    public void aLinkOpensItsPublicationOnItsWorld() throws Exception {
        standIn.start(temp.newFolder(), false);
        host.launch(Uri.parse("gospelurbainradio://open?publication_id=pub-welcome&mobile_world_id=w2"));
        host.run(60000, () -> "w2".equals(host.world()));
        assertEquals("w2", host.world());
    }

    /**
     * pub-media from the start command: the clip's marker pauses it and seeks on (project
     * actions), the buzz reaches the vibrator, the PDF unit loads its extracted file, and the 3D
     * unit's AR intent names its scene on the local file server once its page has loaded.
     */
    @Test
    @Config(shadows = AppHost.Player.class)
    public void mediaUnitsFromTheStartCommand() throws Exception {
        standIn.start(temp.newFolder(), false);
        host.launch(null);
        host.step("open:pub-media");
        host.step("tap:clip-btn");
        ShadowMediaPlayer clip = shadowOf(((VideoWidget) host.units().viewProxies.get("clip")).mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.PAUSED, clip.getState());
        assertEquals(1500, clip.getCurrentPositionRaw());

        host.step("tap:buzz-btn");
        Vibrator vibrator = (Vibrator) host.last(PSCProjectFolderActivity.class).getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[]{0, 100, 200, 100}, shadowOf(vibrator).getPattern());

        host.step("tap:web-btn");
        assertEquals(new File(AssetCache.resolveCachedPath("resources/av/extracts/docs.zip"), "guide.pdf"),
                ((PDFView) ((MediaView) host.units().viewProxies.get("doc")).player).file);
        host.step("tap:ar-btn");
        assertEquals("web", host.world());
        assertEquals("http://localhost:18618/" + AssetCache.resolveCachedPath("resources/av/extracts/duck.zip") + "/duck.glb",
                host.elsewhere.get(0).getData().getQueryParameter("file"));
    }
}
