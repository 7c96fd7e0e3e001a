/*
 * Syncs, through ServicesScene, a channel that configures one Firebase and one Mixpanel tracker,
 * then opens a publication and checks what each tracker recorded. The Firebase side is read from
 * the messages ShadowLog captured under the "FirebaseAnalytics" tag. The Mixpanel side is read
 * from the rows that library queued in its "mixpanel" SQLite database for the test token. The
 * Mixpanel rows are written asynchronously, so they are polled before they are compared.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.analytics.tracker.AnalyticsTracker;
import app.analytics.tracker.MixpanelTracker;
import app.camera.marker.ServicesScene;
import dratazo.sync.UrlConfig;

/** J38: the channel's trackers get the download event, and the publication's view and event. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ServicesScene scene = new ServicesScene();

    @After
    public void tearDown() {
        // Mixpanel's own worker outlives the test: its sends go to this machine, and the trackers
        // are dropped without the flush of clearTrackers.
        AnalyticsManager.getInstance().trackers.clear();
        scene.stop();
    }

    private static List<String> firebase() {
        // Messages in the order they were logged.
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static final String MIXPANEL_TOKEN = "0123456789abcdef0123456789abcdef";

    /** The events Mixpanel has queued to send for the channel's project, as "name properties". */
    private static List<String> mixpanel() throws Exception {
        List<String> events = new ArrayList<>();
        String path = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel").getPath();
        // Only rows of the configured token count, so events of any other project in the same
        // database are ignored.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT data FROM events WHERE token = ?", new String[] {MIXPANEL_TOKEN})) {
            while (rows.moveToNext()) {
                JSONObject event = new JSONObject(rows.getString(0));
                JSONObject properties = event.getJSONObject("properties");
                // The label and screen are joined without a space, because one of them is empty.
                // Example: no label and screen "services" give "Screen view Display services".
                events.add(event.getString("event") + " " + properties.optString("category") + " " + properties.optString("label") + properties.optString("screen"));
            }
        }
        return events;
    }

    @Test
    public void theDownloadAndThePublicationsViewAndEventReachBothTrackers() throws Exception {
        // Each tracker type maps to a list of entries, and each entry gives its code.
        scene.start(folder.newFolder(), Map.of("analytics", Map.of(
                "PSCFirebaseAndroid", List.of(Map.of("code", "1:000000000000:android:0123456789abcdef")),
                "PSCAnalyticsMixPanel", List.of(Map.of("code", MIXPANEL_TOKEN)))));
        // A null sync result means the sync succeeded.
        assertNull(scene.sync());
        // Two trackers, one for each configured entry.
        assertEquals(2, AnalyticsManager.getInstance().trackers.size());
        for (AnalyticsTracker tracker : AnalyticsManager.getInstance().trackers.values()) {
            // Points the Mixpanel client's sends at UrlConfig.host instead of its default server.
            if (tracker instanceof MixpanelTracker) {
                ((MixpanelTracker) tracker).mixpanel.setServerURL(UrlConfig.host);
            }
        }

        scene.open("pub-services");

        List<String> firebase = firebase();
        // The whole list is the failure message, so an unexpected event shows what was logged.
        assertEquals(firebase.toString(), 3, firebase.size());
        // A Bundle's entries have no fixed order, so category and label are checked separately.
        assertTrue(firebase.get(0), firebase.get(0).matches("event Download Bundle\\[\\{.*category=Application.*\\}\\]"));
        assertTrue(firebase.get(0), firebase.get(0).contains("label=Services"));
        assertEquals("screen services", firebase.get(1));
        assertTrue(firebase.get(2), firebase.get(2).matches("event services opened Bundle\\[\\{.*category=Display.*\\}\\]"));
        // Waits up to 5000 for the three queued rows. An exception, such as the database not
        // existing yet, counts as not ready.
        scene.run(5000, () -> {
            try {
                return mixpanel().size() == 3;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(List.of("Download Application Services", "Screen view Display services", "services opened Display pub-services"), mixpanel());
    }
}
