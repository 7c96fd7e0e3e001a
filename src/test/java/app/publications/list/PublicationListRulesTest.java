/*
 * Tests PublicationListAdapter's sort, filter and refresh rules over the sample channel's five
 * publications. openChannel starts ScreensStandIn in a new folder. It then applies text edits to
 * the publications' JSON files and makes the default channel current, so every test sees the
 * changed data. The sort and filter tests call filterPublications and compare the resulting names.
 * The filter reads its settings from Prefs, so each value stays in force until the test changes
 * it. The refresh test drives the main looper by hand to observe when the rebuilt list reaches the
 * adapter.
 */
package app.publications.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publications.ScreensStandIn;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.sync.Prefs;
import app.user.UserSession;

/** The grid's order and filter rules over the sample channel's publications. */
@RunWith(RobolectricTestRunner.class)
public class PublicationListRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ScreensStandIn standIn = new ScreensStandIn();

    @After
    public void stop() {
        standIn.stop();
    }

    /**
     * Turns a list of publications into their names, in the same order, so whole lists can be
     * compared with assertEquals.
     */
    private static List<String> names(List<PSCPublication> publications) {
        List<String> names = new ArrayList<>();
        for (PSCPublication publication : publications) {
            names.add(publication.getName());
        }
        return names;
    }

    /**
     * The edits come in triples: a publication id, the text to find in publications/<id>.json, and
     * its replacement. The edits array's length must therefore be a multiple of 3.
     */
    private void openChannel(String... edits) throws Exception {
        File folder = temp.newFolder();
        standIn.start(folder, false);
        for (int i = 0; i < edits.length; i += 3) {
            File file = new File(folder, "publications/" + edits[i] + ".json");
            // replace changes every occurrence in the file, not just the first.
            String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8).replace(edits[i + 1], edits[i + 2]);
            FileUtils.writeStringToFile(file, json, StandardCharsets.UTF_8);
        }
        // The channel is made current only after the files are edited, so it loads the changed
        // data.
        ScreensStandIn.makeCurrent(PSCViewer.getInstance().getDefaultChannel());
    }

    /** Names compare without case; the same update date falls back to the name. */
    @Test
    public void nameOrderIgnoresCaseAndUpdateTiesFallBackToTheName() throws Exception {
        // Welcome is renamed "a welcome" to test case-insensitive ordering. pub-tour's update date
        // moves back from 2024-01-15 to 2023-06-01.
        openChannel("pub-welcome", "\"Welcome\"", "\"a welcome\"", "pub-tour", "2024-01-15T10:00:00Z", "2023-06-01T10:00:00Z");
        PublicationListAdapter adapter = new PublicationListAdapter(null);
        adapter.sortKey = "sort_by_name";
        assertEquals(Arrays.asList("a welcome", "City tour", "Members only", "Scene units", "Sensors and camera"),
                names(PublicationListAdapter.filterPublications(adapter, false)));
        adapter.sortKey = "sort_by_update";
        // City tour, whose date was moved earlier, comes last. The other four keep name order, as
        // ties fall back to the name.
        assertEquals(Arrays.asList("a welcome", "Members only", "Scene units", "Sensors and camera", "City tour"),
                names(PublicationListAdapter.filterPublications(adapter, false)));
    }

    /** A refresh hands the rebuilt list over on the UI thread, together with its notify. */
    @Test
    public void aRefreshSwapsTheListOnlyWithItsNotify() throws Exception {
        openChannel();
        PublicationListAdapter adapter = new PublicationListAdapter(null);
        // Runs any messages already queued, so the looper has nothing pending before the refresh.
        shadowOf(Looper.getMainLooper()).idle();
        new PublicationRefreshTask(adapter, null).run();
        // the list is rebuilt off the UI thread, which then has the message to hand it over
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // The message has been posted but not run, so the adapter still shows no items; the list
        // is not swapped early.
        assertEquals(0, adapter.getItemCount());
        // Each turn runs the queued message, and the loop stops once the items arrive or after
        // about 2 s.
        for (int i = 0; i < 200 && adapter.getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The sample channel has five publications, the same five names the sort test lists.
        assertEquals(5, adapter.getItemCount());
    }

    /** The search text matches names without case; mine and shared each have their own switch. */
    @Test
    public void filterKeepsMatchingNamesAndTheEnabledOwnership() throws Exception {
        // Replacing user-demo in pub-welcome's file makes Welcome the only publication that the
        // session's user-demo does not own. The next two assertions show this: turning "mine" off
        // leaves only Welcome.
        openChannel("pub-welcome", "user-demo", "someone-else");
        HashMap<String, Object> user = new HashMap<>();
        user.put("id", "user-demo");
        UserSession.getInstance().user = new PSCUserModel(user);
        PublicationListAdapter adapter = new PublicationListAdapter(null);

        // "S" matches Members, Scene and Sensors without case, while City tour and Welcome contain
        // no s.
        Prefs.putString("filter_search_key", "S");
        assertEquals(Arrays.asList("Members only", "Scene units", "Sensors and camera"),
                names(PublicationListAdapter.filterPublications(adapter, true)));

        // An empty search string clears the name filter, so only the ownership switches decide.
        Prefs.putString("filter_search_key", "");
        Prefs.putBoolean("filter_my_key", false);
        assertEquals(Arrays.asList("Welcome"), names(PublicationListAdapter.filterPublications(adapter, true)));
        // "Mine" is turned back on before "shared" is turned off, so only Welcome drops out.
        Prefs.putBoolean("filter_my_key", true);
        Prefs.putBoolean("filter_shared_key", false);
        assertEquals(Arrays.asList("City tour", "Members only", "Scene units", "Sensors and camera"),
                names(PublicationListAdapter.filterPublications(adapter, true)));
    }
}
