/*
 * An activity base that restarts timeline animations when the user interacts after a pause. On
 * each interaction it looks up the "idleListener" view proxy from the current loader's manager
 * until it finds one, then keeps it. If no interaction was recorded yet (-1), or more than 300 ms
 * passed since the last recorded one, it stores the time and restarts each TimelinePlayer whose id
 * is a key in the proxy's extras.
 */
package app.ui.idle;

import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import app.publication.download.PublicationCache;
import app.publication.download.PublicationLoader;
import app.scene.core.Element;
import app.camera.marker.ExtendedProxy;
import app.camera.marker.TimelinePlayer;
import app.scene.manager.ViewProxyManager;

public class IdleActivity extends AppCompatActivity {

    public ExtendedProxy idleDetector = null;

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // While no loader or manager is available, the lookup is tried again on every interaction.
        if (idleDetector == null) {
            PublicationCache cache = PublicationCache.getInstance();
            PublicationLoader loader = cache.getCurrentLoader();
            if (loader != null && loader.v8Manager != null) {
                idleDetector = (ExtendedProxy)((ViewProxyManager)loader.v8Manager).viewProxies.get("idleListener");
            }
        }
        if (idleDetector != null) {
            long t = SystemClock.uptimeMillis();
            // Example: recorded 1000, now 1200 gives 200, so nothing happens; at 1350 the players
            // restart. Touches within the window do not move the timestamp.
            if (idleDetector.timestamp == -1 || t - idleDetector.timestamp > 300) {
                idleDetector.timestamp = SystemClock.uptimeMillis();
                if (!idleDetector.extras.isEmpty()) {
                    for (String id : idleDetector.extras.keySet()) {
                        Element viewProxy = ((ViewProxyManager)idleDetector.manager).getViewProxy(id);
                        // Ids that do not resolve to a TimelinePlayer are skipped.
                        if (viewProxy instanceof TimelinePlayer) {
                            TimelinePlayer player = (TimelinePlayer)viewProxy;
                            // Clearing the paused time and iteration, and cancelling the animator,
                            // makes play start from the beginning rather than resume.
                            player.pausedTime = -1;
                            player.iteration = 0;
                            player.animator.cancel();
                            player.play();
                        }
                    }
                }
            }
        }
    }
}
