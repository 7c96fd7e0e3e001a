package app.run;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import app.channel.socket.ChannelSocket;
import app.channel.socket.PublicationSocket;
import dratazo.sync.UrlConfig;

import stubs.server.StandInServer;

/**
 * The app's start command (README): the stand-in server on a free loopback port, the app's hosts
 * (UrlConfig) pointed at it, then the app as its launcher starts it, for start.seconds (20)
 * seconds; each window that comes up or changes is printed and written to target/start/NN-Name.png.
 * With -Dstart.server=false no server runs and the hosts point at a closed port; -Dstart.link=URI
 * starts the app with that link, as a tap on it in another app does. -Dstart.steps
 * names what the user then does, comma-separated (AppHost.step: open:ID, tap:UNIT, menu, back,
 * wait:N, click:UNIT, push:TEXT, drag:UNIT:DX:DY); the app then runs start.seconds more (2 by
 * default after steps). The screen is large enough for the sample projects' 768x1024 units, which
 * the core places in pixels.
 * Run: mvn -o -q test -Dtest=AppStart [-Dstart.steps=...] [-Dstart.seconds=N] [-Dstart.server=false] [-Dstart.link=URI]
 * Not a test: Surefire's default patterns leave it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1400dp-h1800dp", shadows = AppHost.Player.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port;
        try (ServerSocket free = new ServerSocket(0, 0, loopback)) {
            port = free.getLocalPort();
        }
        UrlConfig.host = UrlConfig.dataHost = UrlConfig.popeyeHost = "http://" + loopback.getHostAddress() + ":" + port;
        // The Application made the sockets for hosts.xml's address: they are made again, for this one.
        ChannelSocket.instance = null;
        PublicationSocket.instance = null;
        StandInServer server = null;
        if (!"false".equals(System.getProperty("start.server"))) {
            server = new StandInServer(new File("stubs/data"), port);
            server.start();
        }
        try {
            AppHost host = new AppHost(System.out, new File("target/start"));
            String link = System.getProperty("start.link");
            host.launch(link == null ? null : Uri.parse(link));
            String steps = System.getProperty("start.steps", "");
            for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
                host.step(step.trim());
            }
            host.run(Long.getLong("start.seconds", steps.isEmpty() ? 20 : 2) * 1000, () -> false);
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }
}
