/*
 * Checks that an "update" message sent through standIn.server for a subscribed publication reaches
 * the app. The default channel is synced first, then a PublicationUpdates delegate collects
 * onPublicationUpdated callbacks into a blocking queue, and PublicationSocket subscribes to
 * pub-welcome. The test then waits on that queue and checks both the callback's publication and
 * the registry's model. setUp starts DataStandIn in a fresh temporary folder before each test, and
 * tearDown stops it.
 */
package app.channel.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.publication.cache.PublicationRegistry;
import app.sync.DataStandIn;

/** J50: a live "update" from the server's socket (development builds) changes a publication. */
@RunWith(RobolectricTestRunner.class)
public class PublicationSocketTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final DataStandIn standIn = new DataStandIn();

    @Before
    public void setUp() throws Exception {
        // The true flag is the same one PublicationSyncTest passes in its development-build case.
        standIn.start(folder.newFolder(), true);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void anUpdateMessageChangesThePublicationsModel() throws Exception {
        // The channel sync must return null before anything else runs, because the final assertion
        // looks pub-welcome up in the registry.
        assertNull(DataStandIn.sync(PSCViewer.getInstance().getDefaultChannel(), true));
        // The queue is unbounded, so add never fails, and poll can wait with a timeout for the
        // update.
        BlockingQueue<PSCPublication> updated = new LinkedBlockingQueue<>();
        PSCViewer.getInstance().addPublicationDelegate(new PublicationUpdates(updated));
        // Subscribing comes before any send, so the socket has a channel for pub-welcome to
        // register.
        PublicationSocket.getInstance().subscribe("pub-welcome");

        // The id matches the subscription, and the name is the value the last assertion expects in
        // the model.
        String message = "{\"key\":\"update\",\"publication\":{\"id\":\"pub-welcome\",\"name\":\"Welcome back\"}}";
        long end = System.currentTimeMillis() + 20000;
        // The socket connects and registers its channels in the background.
        while (standIn.server.send("pub-welcome", message) == 0 && System.currentTimeMillis() < end) {
            // Retries every 100 ms; a nonzero result from send ends the loop, and so does the
            // 20-second deadline, which leaves the outcome to the poll below.
            Thread.sleep(100);
        }

        // poll returns null if no update arrives within 20 s, and getId then throws, which fails
        // the test.
        PSCPublication publication = updated.poll(20, TimeUnit.SECONDS);
        assertEquals("pub-welcome", publication.getId());
        // Checks the stored model as well, not only the publication the delegate was given.
        assertEquals("Welcome back", PublicationRegistry.getInstance().findModelById("pub-welcome").name);
    }

    /** Records the publications the Update event names. */
    private static class PublicationUpdates implements PSCViewer.PSCPublicationDelegate {
        private final BlockingQueue<PSCPublication> updated;

        PublicationUpdates(BlockingQueue<PSCPublication> updated) {
            this.updated = updated;
        }

        @Override
        public void onPublicationUpdated(PSCPublication publication) {
            // Called for each update event; it records the publication for the test thread to
            // poll.
            updated.add(publication);
        }

        @Override
        public void onPublicationDownloadStart(PSCPublication publication) {
        }

        @Override
        public void onPublicationDownloadError(PSCPublication publication, PSCException exception) {
        }

        @Override
        public void onPublicationDownloadProgress(PSCPublication publication) {
        }

        @Override
        public void onPublicationDownloadFinish(PSCPublication publication) {
        }

        @Override
        public void onPublicationDisplayed(PSCPublication publication) {
        }

        @Override
        public void onPublicationClosed(PSCPublication publication) {
        }

        @Override
        public void onPublicationBackPressed(PSCPublication publication) {
        }

        @Override
        public void onPublicationReloading(PSCPublication publication) {
        }

        @Override
        public void onPublicationReloaded(PSCPublication publication) {
        }

        @Override
        public void onPublicationDisplayError(PSCPublication publication, PSCException exception) {
        }
    }
}
