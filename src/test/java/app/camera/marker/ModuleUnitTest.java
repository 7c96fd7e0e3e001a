/*
 * Drives the sample publication's module through ServicesScene in three steps. A 40 MiB random
 * resource is written into the server data so that building the module's zip takes time. The first
 * download is cancelled while its CacheManager entry is in the Creating state. A second download
 * then runs to the end and is finally deleted. After each step, three things must agree: the
 * visible units, the image file AssetCache maps the resource to, and the module ids
 * PublicationCache records for the opened publication.
 */
package app.camera.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import app.cache.CacheManager;
import app.cache.download.PublicationDownload;
import app.publication.download.PublicationCache;
import app.publication.download.PublicationLoader;
import app.util.AssetCache;

/** J35: the sample publication's module: a download cancelled, then one with progress, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class ModuleUnitTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * One scene per test; tearDown stops the file server and the data server it runs.
     */
    private final ServicesScene scene = new ServicesScene();

    @After
    public void tearDown() {
        scene.stop();
    }

    private Set<String> downloadedModules() {
        // Uses the folder activity that scene.open stored, so this works only after open. Its
        // publication id and time pick the publication version whose modules are looked up.
        PublicationLoader loader = scene.folder.folderState;
        TreeSet<String> ids = PublicationCache.getInstance().getModuleIds(loader.publicationId, loader.publicationTime);
        // A null result is read as no modules, so the assertions can compare with an empty set.
        return ids != null ? ids : Set.of();
    }

    @Test
    public void aModuleDownloadIsCancelledWhileTheZipIsBuiltThenDownloadsWithProgressAndIsDeleted() throws Exception {
        File data = folder.newFolder();
        scene.start(data, Map.of());
        // A resource large enough that the server takes a while to zip it.
        byte[] bytes = new byte[40 << 20];
        // Seed 1 makes the content the same on every run. Random bytes barely compress, so the zip
        // stays near 40 << 20 = 41,943,040 bytes.
        new Random(1).nextBytes(bytes);
        FileUtils.writeByteArrayToFile(new File(data, "resources/services/extra.png"), bytes);
        // null means the launcher-style sync reported no error.
        assertNull(scene.sync());
        scene.open("pub-services");
        File image = AssetCache.getCacheFile("resources/services/extra.png");
        assertFalse(image.exists());

        scene.tap("download");
        // The key CacheManager files the download under, derived from the module list ["extras"],
        // null and 0. It has to match the key used by the download tap, or the wait below never
        // finds the entry.
        String key = PublicationDownload.computeHash(List.of("extras"), null, 0);
        // Polls for up to 10 s until the server is building the zip, so the cancel lands in that
        // phase rather than before or after it.
        scene.run(10000, () -> {
            PublicationDownload download = CacheManager.getInstance().get(key);
            return download != null && download.state == PublicationDownload.DownloadState.Creating;
        });
        scene.tap("cancel");
        // Past the next ask for the zip.
        scene.run(7000, () -> false);
        // A cancelled download must show neither outcome and must leave no file and no module id
        // behind.
        assertFalse(scene.shown("module-ready"));
        assertFalse(scene.shown("module-failed"));
        assertFalse(image.exists());
        assertEquals(Set.of(), downloadedModules());

        scene.tap("download");
        // Waits for either outcome, so a failure ends the wait early and the next assertion
        // reports it.
        scene.run(20000, () -> scene.shown("module-ready") || scene.shown("module-failed"));
        assertTrue(scene.shown("module-ready"));
        assertTrue(scene.shown("extra-image"));
        // Shown by the module's action, the image that started hidden is loaded as well.
        assertTrue(scene.units.viewProxies.get("extra-image").isAttached());
        assertTrue(image.exists());
        // Set equality also checks that extras is the only module recorded.
        assertEquals(Set.of("extras"), downloadedModules());
        // The module's progress, synced to the timer, moved it.
        assertTrue(((TimeBasedTimelinePlayer) scene.units.viewProxies.get("progress-timer")).timeMillis > 0);

        scene.tap("delete");
        // Deleting removes the file and the module id asynchronously, so the wait checks both.
        scene.run(5000, () -> !image.exists() && downloadedModules().isEmpty());
        assertFalse(image.exists());
        assertEquals(Set.of(), downloadedModules());
        // The ready unit is hidden again once the module is gone.
        assertFalse(scene.shown("module-ready"));
    }
}
