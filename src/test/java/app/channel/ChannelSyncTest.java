/*
 * Syncs channels against DataStandIn started on a fresh temporary folder. The channel delegate's
 * callbacks are recorded in a queue as "start id", "error id type" and "finish id", and tests take
 * them with nextEvent in arrival order. Three cases are covered: a resync after a publication is
 * dropped from the server's channel file, a channel the server does not know, and a second channel
 * synced while the default one is syncing.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.publication.cache.PublicationRegistry;
import app.sdk.events.CallbackDispatcher;
import app.sync.DataStandIn;

/** J3: a channel's sync against the stand-in server (endpoint 1), with its events. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSyncTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final DataStandIn standIn = new DataStandIn();
    /**
     * A blocking queue lets the test wait up to 10 s for each callback.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        standIn.start(folder.newFolder(), false);
        // Registered on the CallbackDispatcher singleton before each test.
        CallbackDispatcher.getInstance().addChannelDelegate(new PSCViewer.PSCChannelDelegate() {
            @Override
            public void onChannelSynchronizationStart(PSCChannel channel) {
                events.add("start " + channel.getId());
            }

            @Override
            public void onChannelSynchronizationError(PSCChannel channel, PSCException exception) {
                events.add("error " + channel.getId() + " " + exception.type);
            }

            @Override
            public void onChannelSynchronizationFinish(PSCChannel channel) {
                events.add("finish " + channel.getId());
            }
        });
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static List<String> ids(List<PSCPublication> publications) {
        List<String> ids = new ArrayList<>();
        for (PSCPublication publication : publications) {
            ids.add(publication.getId());
        }
        return ids;
    }

    private String nextEvent() throws InterruptedException {
        // Returns null after 10 s without an event, so a missing event fails the assertEquals
        // instead of hanging the test.
        return events.poll(10, TimeUnit.SECONDS);
    }

    /** The publication ids the server's data lists for the channel. */
    private List<String> listedIds(File file) throws Exception {
        List<String> ids = new ArrayList<>();
        // Reads each publication_id from the channel file in file order, so the list comparison
        // also checks the order.
        for (Object entry : (List<?>) new ObjectMapper().readValue(file, Map.class).get("publications")) {
            ids.add((String) ((Map<?, ?>) entry).get("publication_id"));
        }
        return ids;
    }

    @Test
    public void syncFetchesThePublicationsAndRemovesThoseDroppedFromTheChannel() throws Exception {
        PSCChannel channel = PSCViewer.getInstance().getDefaultChannel();
        File file = new File(standIn.data, "channels/demo.json");

        // DataStandIn.sync returns the sync's error, and null on success.
        assertNull(DataStandIn.sync(channel, false));
        assertEquals(listedIds(file), ids(channel.getPublications()));
        // pub-tour has to be present here for its removal below to mean anything.
        assertTrue(ids(channel.getPublications()).contains("pub-tour"));
        assertEquals("start demo", nextEvent());
        assertEquals("finish demo", nextEvent());

        Map<String, Object> json = new ObjectMapper().readValue(file, Map.class);
        ((List<?>) json.get("publications")).removeIf(entry -> "pub-tour".equals(((Map<?, ?>) entry).get("publication_id")));
        new ObjectMapper().writeValue(file, json);

        assertNull(DataStandIn.sync(channel, false));
        assertEquals(listedIds(file), ids(channel.getPublications()));
        // Dropping it from the channel also removes it from the publication registry.
        assertNull(PublicationRegistry.getInstance().findPublicationById("pub-tour"));
        // The second sync produces its own start and finish pair.
        assertEquals("start demo", nextEvent());
        assertEquals("finish demo", nextEvent());
    }

    @Test
    public void aChannelTheServerDoesNotKnowEndsInAnErrorEvent() throws Exception {
        HashMap<String, String> link = new HashMap<>();
        link.put("channel_id", "unknown");
        link.put("channel_token", "no-token");
        // A channel registered with an id and a token the server does not know.
        PSCChannel channel = ChannelRegistry.getInstance().registerChannel(link);

        PSCException error = DataStandIn.sync(channel, false);

        // The server's refusal appears as ChannelIsNull, both in the returned exception and in the
        // error event that follows start.
        assertEquals(PSCException.PSCExceptionType.ChannelIsNull, error.type);
        assertEquals("start unknown", nextEvent());
        assertEquals("error unknown ChannelIsNull", nextEvent());
    }

    @Test
    public void aChannelSyncedWhileTheDefaultChannelSyncsStillCompletes() throws Exception {
        // A second channel file listing only pub-tour.
        FileUtils.writeStringToFile(new File(standIn.data, "channels/other.json"),
                "{\"id\":\"other\",\"name\":\"Other\",\"token\":\"other-token\",\"type\":\"kiosk\","
                        + "\"publications\":[{\"publication_id\":\"pub-tour\"}]}", StandardCharsets.UTF_8);
        HashMap<String, String> link = new HashMap<>();
        link.put("channel_id", "other");
        link.put("channel_token", "other-token");
        PSCChannel other = ChannelRegistry.getInstance().registerChannel(link);
        PSCChannel defaultChannel = PSCViewer.getInstance().getDefaultChannel();

        // The other channel first syncs the default one, which is already syncing here.
        defaultChannel.synchronize(new PSCChannel.PSCChannelSynchronizeCallback() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(PSCException exception) {
            }
        }, true);
        // The test checks only that this sync returns no error and fills the other channel, even
        // though the default channel's sync started just above.
        assertNull(DataStandIn.sync(other, true));

        // Only pub-tour, exactly as other.json lists it.
        assertEquals(List.of("pub-tour"), ids(other.getPublications()));
    }
}
