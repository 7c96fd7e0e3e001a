/*
 * Runs ViewerInitTask under Robolectric on a new ViewerImpl after writing a saved id list and one
 * publication's map into the app's preferences and files, then checks that the viewer is
 * initialized and that PublicationCache holds the restored ids and map.
 */
package viewer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.publication.download.PublicationCache;
import app.util.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class ViewerInitTaskTest {

    /** The saved publication ids and per-publication maps come back (a cast of the list once threw and skipped them). */
    @Test
    public void restoresSavedPublicationCaches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the value is in place before the task starts.
        app.getSharedPreferences("psc_prefs", 0).edit().putInt("psc_sdk_version", 6).commit();
        ObjectMapper json = new ObjectMapper();
        Files.write(new File(app.getFilesDir(), ".__psc__g").toPath(), json.writeValueAsBytes(List.of("p1", "p2")));
        // Only p1 gets a map file, and its keys "10" and "9" are written as strings.
        Files.write(new File(app.getFilesDir(), ".__psc_p1").toPath(), json.writeValueAsBytes(Map.of("10", Map.of(), "9", Map.of())));
        DeviceInfo.maxTextureSize = 4096;
        ViewerImpl viewer = new ViewerImpl();

        new ViewerInitTask(viewer, Robolectric.buildActivity(Activity.class).setup().get(), null).run();
        // Runs the work the task posted to the main looper, so the assertions below see its
        // results.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(viewer.initialized);
        assertEquals(List.of("p1", "p2"), PublicationCache.getInstance().publicationIds);
        // The string keys come back as longs in numeric order, 9 before 10, although as strings
        // "10" would sort first.
        assertEquals(List.of(9L, 10L), new ArrayList<>(PublicationCache.getInstance().dataStore.get("p1").keySet()));
    }
}
