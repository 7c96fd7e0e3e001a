package app.cache.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.publication.cache.CachedPublication;
import app.publication.cache.PublicationRegistry;
import app.sdk.events.CallbackDispatcher;
import app.sync.DataStandIn;
import app.util.AssetCache;
import app.cache.CacheManager;
import app.channel.socket.ChannelSocket;
import app.publication.download.PublicationCache;

/** J9: a publication's download (endpoints 4 to 7) with progress and cancel. */
@RunWith(RobolectricTestRunner.class)
public class PublicationDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final DataStandIn standIn = new DataStandIn();
    /**
     * CopyOnWriteArrayList, because the delegate may add entries from other threads while the test
     * thread reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Float> progress = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        standIn.start(folder.newFolder(), false);
        // As the app's start does (ViewerInitTask).
        AssetCache.fileCache = null;
        AssetCache.initCache();
        // Only the download callbacks record anything; the other methods are empty.
        CallbackDispatcher.getInstance().publicationDelegates.add(new PSCViewer.PSCPublicationDelegate() {
            public void onPublicationUpdated(PSCPublication publication) {}
            public void onPublicationDownloadStart(PSCPublication publication) { events.add("start"); }
            public void onPublicationDownloadError(PSCPublication publication, PSCException exception) { events.add("error " + exception.type); }
            public void onPublicationDownloadProgress(PSCPublication publication) { progress.add(publication.getDownloadingProgress()); }
            public void onPublicationDownloadFinish(PSCPublication publication) { events.add("finish"); }
            public void onPublicationDisplayed(PSCPublication publication) {}
            public void onPublicationClosed(PSCPublication publication) {}
            public void onPublicationBackPressed(PSCPublication publication) {}
            public void onPublicationReloading(PSCPublication publication) {}
            public void onPublicationReloaded(PSCPublication publication) {}
            public void onPublicationDisplayError(PSCPublication publication, PSCException exception) {}
        });
        // The second argument is true; a null result means the sync succeeded.
        assertNull(DataStandIn.sync(PSCViewer.getInstance().getDefaultChannel(), true));
    }

    @After
    public void tearDown() {
        // Closes the channel's socket so its connection does not carry on into the next test.
        if (ChannelSocket.instance != null && ChannelSocket.instance.socket != null) {
            ChannelSocket.instance.socket.close();
        }
        standIn.stop();
    }

    private CachedPublication welcome() {
        return (CachedPublication) PublicationRegistry.getInstance().findPublicationById("pub-welcome");
    }

    private static PublicationDownload registered(CachedPublication publication) {
        // The key under which CacheManager holds a running download, built from the project id and
        // updatedAt with no proxy ids; null once no download is registered.
        return CacheManager.getInstance().get(PublicationDownload.computeHash(null,
                publication.getModel().getProjectId(), publication.getModel().getUpdatedAt()));
    }

    private void assertNotDownloaded(CachedPublication publication) {
        assertFalse(publication.isDownloaded());
        assertEquals(PSCPublication.PSCPublicationDownloadState.None, publication.getDownloadState());
        // red.png is one of the demo project's resources; its absence shows nothing was written to
        // the cache.
        assertFalse(AssetCache.getCacheFile("resources/demo-project/red.png").exists());
    }

    /** Runs the main looper until an event ends the download or the time is up. */
    private void waitForEnd(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Exits on finish, on any "error ..." entry, or when time runs out. Each pass moves the
        // main looper's clock 100 ms, so delayed main-thread work runs, and the sleep gives worker
        // threads time.
        while (System.currentTimeMillis() < end && !events.contains("finish") && events.stream().noneMatch(e -> e.startsWith("error"))) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void downloadFillsTheAssetCache() throws Exception {
        CachedPublication welcome = welcome();
        welcome.download();
        waitForEnd(30000);
        // Exactly start then finish, with no error in between.
        assertEquals(List.of("start", "finish"), events);
        // The last progress value must be exactly 100.
        assertEquals(100f, progress.get(progress.size() - 1), 0f);
        assertTrue(welcome.isDownloaded());
        assertEquals(PSCPublication.PSCPublicationDownloadState.Finished, welcome.getDownloadState());
        // The resources the script core listed, each in the asset cache (nested zips as folders).
        Collection<String> resources = (Collection<String>) PublicationCache.getInstance()
                .getTimeMap("demo-project", false).get(welcome.getModel().getUpdatedAt()).get("r");
        assertTrue(resources.contains("resources/demo-project/red.png"));
        // A resource may be a file, or a folder where a nested zip was unpacked.
        for (String resource : resources) {
            File cached = AssetCache.getCacheFile(resource);
            assertTrue(resource, cached.isFile() || cached.isDirectory());
        }
        assertArrayEquals(Files.readAllBytes(new File(standIn.data, "resources/demo-project/red.png").toPath()),
                Files.readAllBytes(AssetCache.getCacheFile("resources/demo-project/red.png").toPath()));
    }

    @Test
    public void theSocketMessageAnnouncesTheBuiltZipWithoutPolling() throws Exception {
        // Waits up to 10 s for the socket to connect before the download starts, so the build
        // message has a connection to arrive on.
        ChannelSocket socket = ChannelSocket.getInstance();
        long end = System.currentTimeMillis() + 10000;
        while (!socket.isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(socket.isConnected());
        CachedPublication welcome = welcome();
        welcome.download();
        // The main looper's clock stands still, so the status poller (20 s) never runs.
        end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !events.contains("finish") && events.stream().noneMatch(e -> e.startsWith("error"))) {
            // idle() runs only tasks that are already due and never advances the clock, so finish
            // can only come from the socket message.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(List.of("start", "finish"), events);
        assertTrue(welcome.isDownloaded());
    }

    @Test
    public void aZipThatCannotBeBuiltFailsTheDownload() throws Exception {
        // Removing a resource the zip needs makes the build fail, which must come back as
        // UnableToCreateProjectData.
        assertTrue(new File(standIn.data, "resources/demo-project/hd.png").delete());
        CachedPublication welcome = welcome();
        welcome.download();
        waitForEnd(30000);
        assertEquals(List.of("start", "error " + PSCException.PSCExceptionType.UnableToCreateProjectData), events);
        assertNotDownloaded(welcome);
    }

    @Test
    public void aCancelledDownloadStopsAndLeavesItNotDownloaded() throws Exception {
        // No socket: the zip is only asked for again by the status poller on the main looper.
        ChannelSocket.instance = new ChannelSocket(null);
        CachedPublication welcome = welcome();
        welcome.download();
        long end = System.currentTimeMillis() + 20000;
        PublicationDownload download = null;
        // Polls every 20 ms, for up to 20 s, until the registered download reaches Creating,
        // meaning it is waiting for the zip to be built.
        while (System.currentTimeMillis() < end && (download == null || download.state != PublicationDownload.DownloadState.Creating)) {
            download = registered(welcome);
            Thread.sleep(20);
        }
        assertEquals(PublicationDownload.DownloadState.Creating, download.state);
        // Cancels while the download is still in Creating.
        welcome.cancelDownload();
        waitForEnd(30000);
        // The poller's time passes: nothing more is asked for.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        // Gives work on other threads time to reach the event list before the assertions.
        Thread.sleep(1000);
        // A cancel is reported as a CanceledByUser error, and no finish follows.
        assertEquals(List.of("start", "error " + PSCException.PSCExceptionType.CanceledByUser), events);
        // Cancelling also removes the download from CacheManager.
        assertNull(registered(welcome));
        assertNotDownloaded(welcome);
    }

    /**
     * Same proxy ids and no project id, but updatedAt 1 against 2 must give different hashes.
     */
    @Test
    public void aSchemaUpdateOfAnotherTimeIsAnotherDownload() {
        // SchemaView keys its units' download by the proxy id and the schema's updated_at.
        assertNotEquals(PublicationDownload.computeHash(List.of("proxy"), null, 1L),
                PublicationDownload.computeHash(List.of("proxy"), null, 2L));
    }
}
