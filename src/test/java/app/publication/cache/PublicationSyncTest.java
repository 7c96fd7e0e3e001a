/*
 * Tests a publication's sync through PublicationSyncTask and how a 401 changes the publication.
 * Each test starts DataStandIn with its own flag. syncedChannelPublication syncs the default
 * channel, then fetches publications from PublicationRegistry. The sync helper runs the task on
 * the test thread and turns its callback into an error or null. The first test expects pub-welcome
 * to sync and be stamped, and pub-members to fail as NotAllowed. The second sets a user and token
 * in UserSession first and expects pub-members to sync.
 */
package app.publication.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.sync.DataStandIn;
import app.user.UserSession;

/** J8: a publication's sync (endpoints 2 and 3) and what a 401 means. */
@RunWith(RobolectricTestRunner.class)
public class PublicationSyncTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final DataStandIn standIn = new DataStandIn();

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * The channel sync has to come first; the registry lookup then returns the cached publication,
     * which is cast to CachedPublication.
     */
    private CachedPublication syncedChannelPublication(String id) throws Exception {
        assertNull(DataStandIn.sync(PSCViewer.getInstance().getDefaultChannel(), true));
        return (CachedPublication) PublicationRegistry.getInstance().findPublicationById(id);
    }

    /** Runs the sync CachedPublication.startDownload schedules; returns its error, or null. */
    private static PSCException sync(CachedPublication publication) throws Exception {
        // Completed by whichever callback fires first: null for onComplete, the exception for
        // onError.
        CompletableFuture<PSCException> done = new CompletableFuture<>();
        // run() is called directly, so the task runs on the test thread instead of being
        // scheduled.
        new PublicationSyncTask(publication, new PSCPublication.PSPublicationSynchronizeCallback() {
            @Override
            public void onComplete(PSCPublication publication) {
                done.complete(null);
            }

            @Override
            public void onError(PSCPublication publication, PSCException exception) {
                done.complete(exception);
            }
        }).run();
        // Throws TimeoutException if neither callback fires within 20 s.
        return done.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void syncStampsThePublicationAndA401MakesItNotAllowed() throws Exception {
        standIn.start(folder.newFolder(), false);
        CachedPublication welcome = syncedChannelPublication("pub-welcome");
        // Looked up after the channel sync above, so the registry already holds it.
        CachedPublication members = (CachedPublication) PublicationRegistry.getInstance().findPublicationById("pub-members");

        assertNull(sync(welcome));
        assertTrue(welcome.getModel().lastSyncTime.longValue() > 0);
        assertTrue(welcome.isAllowed());

        // If this sync succeeded, reading type from the null result would throw, which also fails
        // the test.
        assertEquals(PSCException.PSCExceptionType.NotAllowed, sync(members).type);
        assertFalse(members.isAllowed());
    }

    @Test
    public void aDevelopmentBuildSignsInAgainOn401AndRetries() throws Exception {
        standIn.start(folder.newFolder(), true);
        HashMap<String, Object> user = new HashMap<>();
        user.put("id", "user-demo");
        user.put("email", "demo@example.com");
        // The user and token must be in the session before the sync, because the 401 retry in this
        // test depends on signing in again.
        UserSession.getInstance().user = new PSCUserModel(user);
        UserSession.getInstance().token = "demo-password";
        CachedPublication members = syncedChannelPublication("pub-members");

        assertNull(sync(members));
        assertTrue(members.isAllowed());
        assertTrue(members.getModel().lastSyncTime.longValue() > 0);
    }
}
