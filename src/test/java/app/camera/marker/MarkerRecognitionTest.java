package app.camera.marker;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.http.files.FileResponder;
import app.routing.RoutingHolder;
import app.run.AppHost;
import app.sync.DataStandIn;

/**
 * J47 from the start command: pub-sensors' camera world, whose recognizer carries the marker
 * picture from the app's asset cache; preview frames are fed to its camera (AppHost's
 * feed:camera). A frame without the marker fires nothing, one showing it fires MARKER:poster,
 * whose action dims the viewfinder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1400dp-h1800dp")
public class MarkerRecognitionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final DataStandIn standIn = new DataStandIn();
    private final AppHost host = new AppHost(null, null);

    @After
    public void tearDown() {
        if (FileResponder.instance != null) {
            FileResponder.instance.stop();
        }
        RoutingHolder.instance = null;
        standIn.stop();
    }

    @Test
    public void aFrameShowingTheMarkerFiresItsMarkerEventAndOneWithoutItNothing() throws Exception {
        standIn.start(temp.newFolder(), false);
        host.launch(null);
        for (String step : new String[] {"open:pub-sensors", "tap:to-place", "tap:to-camera"}) {
            host.step(step);
        }
        View viewfinder = (View) host.units().viewProxies.get("viewfinder");
        host.step("feed:camera:stubs/data/resources/scene/photo.png");
        assertEquals(1f, viewfinder.getAlpha(), 0f);
        host.step("feed:camera:stubs/data/resources/sensors/marker.png");
        assertEquals(0.5f, viewfinder.getAlpha(), 0f);
    }
}
