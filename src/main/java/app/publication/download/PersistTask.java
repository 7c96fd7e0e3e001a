/*
 * Writes the cache entries named by a batch of save requests to LocalStorage, then removes stored
 * files no longer backed by the cache; exceptions are swallowed.
 */
package app.publication.download;

import app.sdk.events.LocalStorage;
import app.stub.StubProvider;

import java.util.List;

public class PersistTask implements Runnable {
    private final PublicationCache cache;
    private final List ids;

    public PersistTask(PublicationCache cache, List ids) {
        this.cache = cache;
        this.ids = ids;
    }

    @Override
    public void run() {
        try {
            // Ids absent from dataStore are skipped, and a batch may name the same id more than
            // once.
            for (Object projectId : ids) {
                if (cache.dataStore.get((String) projectId) != null) {
                    LocalStorage.getInstance().saveObject((String) projectId, cache.dataStore.get((String) projectId));
                }
            }

            PublicationCache.cleanUnusedFiles(cache);
        } catch (Exception e) {
            StubProvider.getStub();
        }
    }
}
