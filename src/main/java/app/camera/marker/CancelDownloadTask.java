/*
 * Cancels the download registered for a set of ids by recomputing the hash that download was
 * stored under and cancelling the cache entry found, doing nothing when none exists.
 */
package app.camera.marker;

import java.util.ArrayList;

import app.cache.CacheManager;
import app.cache.download.PublicationDownload;

public class CancelDownloadTask implements Runnable {

    public final ArrayList ids;

    public CancelDownloadTask(final ModuleDownloadPager owner, ArrayList ids_) {
        ids = ids_;
    }

    @Override
    public void run() {
        String sceneHash = PublicationDownload.computeHash(ids, null, 0);
        PublicationDownload download = CacheManager.getInstance().get(sceneHash);
        if (download != null) {
            download.cancel();
        }
    }
}
