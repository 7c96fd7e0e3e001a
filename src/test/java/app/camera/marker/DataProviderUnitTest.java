/*
 * Checks that refreshing the dp-services data provider changes its schema only once the server has
 * its answer file. With the file deleted, a refresh leaves version 1 in the cache and shows no
 * data-updated notice. With the file written back, the refresh puts version 2 into the publication
 * cache, the unit's view and local storage. The two helpers read the "base" schema from the
 * in-memory publication cache and from the map saved under the provider's storage key, so each
 * step can compare both against one expected map.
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
import java.util.Map;

import app.publication.download.PublicationCache;
import app.sdk.events.LocalStorage;

/** J34: the sample publication's data provider, refreshed from the stand-in server (endpoint 9). */
@RunWith(RobolectricTestRunner.class)
public class DataProviderUnitTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * One scene per test instance; tearDown stops it after each test so its server and units do
     * not carry over.
     */
    private final ServicesScene scene = new ServicesScene();

    @After
    public void tearDown() {
        scene.stop();
    }

    private static Object cachedSchema() {
        return PublicationCache.getInstance().getPublicationData("dp-services").get("base");
    }

    private static Map<?, ?> savedSchema() {
        // Returns null instead of failing while nothing is saved yet, so the polling condition
        // below can call it before the save happens.
        Map<?, ?> saved = (Map<?, ?>) LocalStorage.getInstance().loadObject("_dp_dp-services", Map.class);
        return saved == null ? null : (Map<?, ?>) saved.get("base");
    }

    @Test
    public void aRefreshTakesTheServersSchemaOnlyFromAnAnswerOf200() throws Exception {
        File data = folder.newFolder();
        scene.start(data, Map.of());
        // Asserting a null result makes a sync that reports anything stop the test before the
        // publication is opened.
        assertNull(scene.sync());
        scene.open("pub-services");
        // The unit's own schema is cached when it is created.
        assertEquals(Map.of("title", "Services data", "version", 1), cachedSchema());

        File provider = new File(data, "dataproviders/dp-services.json");
        // The answer's text is kept so that the same content can be written back after the refresh
        // that has no file to read.
        String answer = FileUtils.readFileToString(provider, "UTF-8");
        FileUtils.forceDelete(provider);
        scene.tap("refresh");
        // The condition never turns true, so this runs the full 2000 ms, which gives the refresh
        // time to finish before its absence of effect is checked.
        scene.run(2000, () -> false);
        assertFalse(scene.shown("data-updated"));
        assertEquals(Map.of("title", "Services data", "version", 1), cachedSchema());

        FileUtils.writeStringToFile(provider, answer, "UTF-8");
        scene.tap("refresh");
        scene.run(5000, () -> scene.shown("data-updated"));
        assertTrue(scene.shown("data-updated"));
        assertEquals(Map.of("title", "Services data", "version", 2), cachedSchema());
        // 2024-02-01T10:00:00Z, in seconds
        assertEquals(1706781600L, ((SchemaView) scene.units.viewProxies.get("dp-services")).data.get("updatedAt"));
        // the data is saved under its own key (after a second's quiet)
        scene.run(5000, () -> savedSchema() != null && savedSchema().get("version").equals(2));
        assertEquals(Map.of("title", "Services data", "version", 2), savedSchema());
    }
}
