package app.sync;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCViewer;

import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.cache.CacheManager;
import app.channel.ChannelRegistry;
import app.channel.socket.ChannelSocket;
import app.channel.socket.PublicationSocket;
import app.publication.cache.PublicationRegistry;
import app.publication.download.PublicationCache;
import app.sdk.events.CallbackDispatcher;
import app.user.UserSession;
import app.util.AppContext;
import dratazo.sync.UrlConfig;
import stubs.server.StandInServer;

/**
 * For the data layer's tests: the stand-in server on a free port over a copy of stubs/data, the
 * app's hosts pointed at it, and the data layer's singletons made anew.
 */
public class DataStandIn {
    public File data;
    public StandInServer server;

    public void start(File folder, boolean development) throws IOException {
        FileUtils.copyDirectory(new File("stubs/data"), folder);
        data = folder;
        int port;
        // The probe socket is closed by the try block before the server binds the same port; port
        // 0 asks the system for any free one.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new StandInServer(folder, port);
        server.start();
        UrlConfig.host = UrlConfig.dataHost = UrlConfig.popeyeHost = "http://localhost:" + port;
        AppContext.application = RuntimeEnvironment.getApplication();
        // 1 marks development and 0 does not; stop sets -1, which is neither of the values start
        // uses.
        AppContext.debugState = development ? 1 : 0;
        // Each registry and socket set to null here, so that nothing built by an earlier test's
        // server or application is carried over.
        ChannelRegistry.instance = null;
        PublicationRegistry.instance = null;
        PublicationCache.instance = null;
        CacheManager.instance = null;
        CallbackDispatcher.instance = null;
        UserSession.instance = null;
        PublicationSocket.instance = null;
        ChannelSocket.instance = null;
        PSCViewer.instance = null;
    }

    public void stop() {
        // Both checks are needed: the socket singleton may never have been made, or made without
        // an open socket.
        if (PublicationSocket.instance != null && PublicationSocket.instance.socket != null) {
            PublicationSocket.instance.socket.close();
        }
        server.stop();
        AppContext.application = null;
        AppContext.debugState = -1;
    }

    /** Syncs the channel as the publications list does (events on) and returns the error, or null. */
    public static PSCException sync(PSCChannel channel, boolean silent) throws Exception {
        CompletableFuture<PSCException> done = new CompletableFuture<>();
        channel.synchronize(new PSCChannel.PSCChannelSynchronizeCallback() {
            @Override
            public void onComplete() {
                done.complete(null);
            }

            @Override
            public void onError(PSCException exception) {
                done.complete(exception);
            }
        }, silent);
        // Waits at most 20 seconds; a sync that never calls back ends in a TimeoutException, not a
        // hang.
        return done.get(20, TimeUnit.SECONDS);
    }
}
