package com.dratazo.sdk.core.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.ui.activity.menu.PSCProjectFolderMenuFragment;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.gospelurbain.radio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import app.camera.marker.DeferredLayer;
import app.camera.marker.UnitScene;
import app.publication.cache.PublicationRegistry;
import app.publication.download.PublicationCache;
import app.publication.download.PublicationLoader;
import app.scene.manager.ViewProxyManager;
import app.ui.folder.WorldPager;
import app.sdk.events.ActivityTracker;
import app.sdk.events.CallbackDispatcher;
import app.util.AppContext;
import app.util.DeviceInfo;
import app.util.JsonUtils;
import projectfolder.summary.ProjectFolderSummaryFragment;
import app.util.ThreadUtils;
import app.world.view.WorldViewPager;
import viewer.core.PublicationOpener;
import viewer.core.ReloadTask;
import viewer.core.ViewerImpl;

/**
 * J10-J12: the sample publication pub-welcome (project demo-project, the script core's demo with
 * worlds w1 and w2), synced and downloaded as the grid leaves it, opened the way the grid opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectFolderTest {

    final List<ActivityController<PSCProjectFolderActivity>> folders = new ArrayList<>();
    ActivityController<Activity> loading;
    Intent started;
    PSCPublication publication;

    @Before
    public void setUp() throws Exception {
        // A fresh process's registries, and what the launcher sets up before the grid.
        PSCViewer.instance = null;
        PublicationRegistry.instance = null;
        PublicationCache.instance = null;
        CallbackDispatcher.instance = null;
        if (AppContext.application == null) {
            PSCViewer.setApplication(RuntimeEnvironment.getApplication());
        }
        ViewerImpl viewer = (ViewerImpl) PSCViewer.getInstance();
        viewer.activityTracker = new ActivityTracker(RuntimeEnvironment.getApplication(), null);
        // EGL has no native side under Robolectric.
        DeviceInfo.maxTextureSize = 4096;

        // pub-welcome synced, and its project downloaded into the cache.
        HashMap map = JsonUtils.fromJson(read("stubs/data/publications/pub-welcome.json"), HashMap.class);
        PSCPublicationModel model = new PSCPublicationModel(map);
        HashMap project = model.getCurrentProject();
        project.put("d_id", project.get("id"));
        project.put("d_updated_at", project.get("updated_at"));
        PublicationRegistry.getInstance().addOrUpdate(model);
        publication = PublicationRegistry.getInstance().findPublicationById("pub-welcome");
        HashMap downloaded = new HashMap();
        downloaded.put("m", read("stubs/data/projects/demo-project.json"));
        downloaded.put("r", new TreeSet<String>());
        PublicationCache.getInstance().getTimeMap(model.getDownloadId(), true).put(model.getDownloadUpdatedAt(), downloaded);
    }

    @After
    public void tearDown() {
        // Closes what a test left open: the engines, and the file server the screen started.
        for (ActivityController<PSCProjectFolderActivity> controller : folders) {
            if (!controller.get().isDestroyed()) {
                controller.get().firstLaunch = false;
                controller.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs the main looper until done or timeout, as the system would: the folder screen the app
     * asks for is started, the screen it was opened from paused.
     */
    void run(long millis, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                started = next;
                if (PSCProjectFolderActivity.class.getName().equals(next.getComponent().getClassName())) {
                    // The screen that starts another pauses first.
                    if (loading != null && folders.isEmpty()) {
                        loading.pause();
                    }
                    folders.add(Robolectric.buildActivity(PSCProjectFolderActivity.class, next).setup());
                }
            }
            Thread.sleep(20);
        }
    }

    PSCProjectFolderActivity open() throws Exception {
        // The screen it is opened from, and what the loading screen (PublicationActivity) does
        // once the publication is downloaded and none is displayed.
        loading = Robolectric.buildActivity(Activity.class).setup();
        ThreadUtils.scheduledExecutor.execute(new PublicationOpener((ViewerImpl) PSCViewer.getInstance(), publication, false));
        run(20000, () -> world("w1") != null && world("w1").worldCreated && world("w1").running);
        return folder();
    }

    PSCProjectFolderActivity folder() {
        return folders.isEmpty() ? null : folders.get(folders.size() - 1).get();
    }

    DeferredLayer world(String id) {
        PSCProjectFolderActivity folder = folder();
        if (folder == null || folder.folderState == null || folder.folderState.v8Manager == null) {
            return null;
        }
        return (DeferredLayer) ((ViewProxyManager) folder.folderState.v8Manager).viewProxies.get(id);
    }

    boolean showing(String worldId) {
        return worldId.equals(folder().folderView.getCurrentWorldId()) && world(worldId) != null
                && world(worldId).worldCreated && world(worldId).running;
    }

    /** J10: the handshake fills the model, the folder screen starts and shows w1. */
    @Test
    public void openingThePublicationRunsTheHandshakeAndShowsTheFirstWorld() throws Exception {
        PSCProjectFolderActivity folder = open();

        assertNotNull(folder);
        PublicationLoader loader = folder.folderState;
        assertEquals("w1", ((List) loader.data.get("viewFolderIds")).get(0));
        assertTrue(showing("w1"));
        assertTrue(((View) folder.folderView).isShown());
        assertNotNull(((ViewProxyManager) loader.v8Manager).getViewProxy("w1-image"));
        assertEquals(publication, PSCViewer.getInstance().getCurrentDisplayingPublication());
    }

    /** J11: the drawer's menu lists the project's screens; a row goes to its world. */
    @Test
    public void folderMenuListsTheScreensAndARowGoesToItsWorld() throws Exception {
        PSCProjectFolderActivity folder = open();

        PSCProjectFolderMenuFragment menu = (PSCProjectFolderMenuFragment) folder.getSupportFragmentManager()
                .findFragmentById(R.id.psc_project_folder_menu_fragment);
        ProjectFolderSummaryFragment summary = (ProjectFolderSummaryFragment) menu.getChildFragmentManager()
                .findFragmentByTag("psc_m_f_tag");
        ListView list = summary.menuList;
        int screens = ((List) folder.folderState.data.get("screenInfos")).size();
        run(2000, () -> list.getChildCount() > 1);
        assertEquals(((List) folder.folderState.data.get("viewFolderIds")).size(), screens);
        assertEquals(screens, list.getAdapter().getCount());
        TextView name = list.getChildAt(1).findViewById(R.id.psc_project_folder_menu_list_item_name);
        assertEquals("w2", name.getText().toString());
        assertEquals(publication.getName(), summary.titleView.getText().toString());

        list.getChildAt(1).performClick();
        run(20000, () -> showing("w2"));
        assertTrue(showing("w2"));
    }

    /** J12: a tap whose action is goToView switches worlds, and the world left is closed. */
    @Test
    public void goToViewFromTheScriptChangesTheWorld() throws Exception {
        PSCProjectFolderActivity folder = open();
        ViewProxyManager manager = (ViewProxyManager) folder.folderState.v8Manager;

        manager.evaluateScript("window.core.triggerEvent('w1-image', 'tap')", null);
        run(20000, () -> showing("w2") && !world("w1").running);

        assertTrue(showing("w2"));
        assertNotNull(manager.getViewProxy("w2-shape"));
        assertFalse(world("w1").running);
    }

    /** The link start state in the publication's metadata opens its world, once. */
    @Test
    public void linkStartStateOpensItsWorld() throws Exception {
        PSCPublicationModel model = PublicationRegistry.getInstance().findModelById("pub-welcome");
        // The screen type as read back from saved data: an equal string, not the same object.
        model.currentProjectKey = JsonUtils.fromJson("\"mobile\"", String.class);
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("mobile_world_id", "w2");
        model.metadata = metadata;

        open();
        run(20000, () -> showing("w2"));

        assertTrue(showing("w2"));
        assertNull(model.metadata);
    }

    /** The folder screen going away (as back to the grid makes it) closes the publication and its engine. */
    @Test
    public void closingTheFolderScreenClosesThePublication() throws Exception {
        PSCProjectFolderActivity folder = open();
        PublicationLoader loader = folder.folderState;

        folders.get(0).pause().stop().destroy();
        run(5000, () -> loader.v8Manager == null && PSCViewer.getInstance().getCurrentDisplayingPublication() == null);

        assertNull(loader.v8Manager);
        assertNull(loader.data);
        assertNull(PSCViewer.getInstance().getCurrentDisplayingPublication());
    }

    /** Started again for a publication the cache no longer holds (the process was restarted), the screen closes. */
    @Test
    public void aScreenForAPublicationNoLongerCachedCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PSCProjectFolderActivity.class)
                .putExtra("psc_p_id", "pub-gone").putExtra("psc_p_time", 1L);
        folders.add(Robolectric.buildActivity(PSCProjectFolderActivity.class, intent).setup());
        assertTrue(folder().isFinishing());
    }

    /** A pager cleared (its screen closed) before its first world answered settles on nothing. */
    @Test
    public void aClearedPagerSettlesOnNothing() throws Exception {
        WorldPager pager = (WorldPager) open().folderView;
        // as it stands until its first world has answered
        pager.selectedPosition = -1;
        pager.clear();
        pager.settle();
        assertNull(pager.model);
    }

    /** The swipe pager: a drag let go on the page it started from loads that world once. */
    @Test
    public void aDragLetGoOnTheSamePageLoadsItsWorldOnce() {
        UnitScene scene = new UnitScene();
        DeferredLayer world = new DeferredLayer(scene.activity);
        world.setWorldCreated(true);
        scene.manager.registerViewProxy("w1", world);
        PublicationLoader loader = new PublicationLoader("p", 0L);
        loader.v8Manager = scene.manager;
        loader.data = JsonUtils.fromJson("{\"viewFolderIds\": [\"f1\"], \"worldIds\": {\"f1\": [\"w1\"]}}", HashMap.class);
        WorldViewPager pager = new WorldViewPager(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), loader);

        pager.settle();
        pager.pageChangeListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
        pager.pageChangeListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals(Collections.singletonList("WORLD_LOADED"), scene.events("w1"));
    }

    /** Reload recreates the screen on the publication reopened, first world shown again. */
    @Test
    public void reloadRecreatesTheScreen() throws Exception {
        PSCProjectFolderActivity first = open();
        PSCV8Manager firstEngine = (PSCV8Manager) first.folderState.v8Manager;

        new ReloadTask((ViewerImpl) PSCViewer.getInstance(), true).run();
        run(20000, () -> folder() != first && world("w1") != null && showing("w1"));

        assertNotSame(first, folder());
        assertTrue(showing("w1"));
        assertNotSame(firstEngine, folder().folderState.v8Manager);
        assertEquals(publication, PSCViewer.getInstance().getCurrentDisplayingPublication());
    }
}
