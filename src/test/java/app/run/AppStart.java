package app.run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.server.StandInServer;

/**
 * The app's start command (README): the stand-in server on port 8090, where res/values/hosts.xml
 * points, then the app as its launcher starts it, for start.seconds (20) seconds; each window that
 * comes up or changes is printed and written to target/start/NN-Name.png.
 * Run: mvn -o -q test -Dtest=AppStart [-Dstart.seconds=N] [-Dstart.server=false]
 * Not a test: Surefire's default patterns leave it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = null;
        if (!"false".equals(System.getProperty("start.server"))) {
            server = new StandInServer(new File("stubs/data"), 8090);
            server.start();
        }
        try {
            AppHost host = new AppHost(System.out, new File("target/start"));
            host.launch();
            host.run(Long.getLong("start.seconds", 20) * 1000, () -> false);
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }
}
