/*
 * Keeps one shared registry of in-flight publication downloads, keyed by each download's key.
 * Every access to the map takes the instance lock, and removal also clears the download's own
 * state.
 */
package app.cache;

import app.cache.download.PublicationDownload;

import java.util.HashMap;

public class CacheManager {

    public static CacheManager instance;

    public HashMap<String, PublicationDownload> entries = new HashMap<>();
    public static CacheManager getInstance() {
        if(instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public synchronized void add(PublicationDownload publicationDownload) {
        // The first download added under a key wins, and later ones with the same key are ignored.
        // A download with a null key is never stored.
        if(publicationDownload.key != null && !entries.containsKey(publicationDownload.key)) {
            entries.put(publicationDownload.key, publicationDownload);
        }
    }

    public synchronized PublicationDownload get(String key) {
        if(key != null && entries.containsKey(key)) {
            return entries.get(key);
        }
        return null;
    }

    public synchronized void remove(PublicationDownload publicationDownload) {
        if(publicationDownload != null) {
            if(publicationDownload.key != null && entries.containsKey(publicationDownload.key)) {
                entries.remove(publicationDownload.key);
            }
            // This runs even when the key was not in the map, so a download that was never
            // registered is still torn down.
            publicationDownload.clear();
        }
    }
}
