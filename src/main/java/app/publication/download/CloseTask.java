/*
 * Closes the open publication: it cancels matching downloads that are not auto-start, releases the
 * loader's script engine and model data, then either clears the registry's current publication and
 * reports Close, or, when reloading, reopens the publication at the version its synced model now
 * points to. State is shared through the PublicationRegistry and CacheManager singletons and the
 * loader's public fields.
 */
package app.publication.download;

import app.sdk.events.CallbackDispatcher;
import app.sdk.events.CallbackDispatcher.PublicationEvent;
import app.cache.CacheManager;
import app.cache.download.PublicationDownload;
import app.publication.cache.PublicationRegistry;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import java.util.ArrayList;

public class CloseTask implements Runnable {
    private final PublicationLoader loader;
    private final Boolean reload;
    private final Boolean silent;

    public CloseTask(PublicationLoader loader, Boolean reload, Boolean silent) {
        this.loader = loader;
        this.reload = reload;
        this.silent = silent;
    }

    @Override
    public void run() {
        PublicationEvent type = PublicationEvent.Close;
        // Captured before the registry is cleared below, so the Close event still carries the
        // publication that was open.
        PSCPublication publication = PublicationRegistry.getInstance().currentPublication;
        CacheManager dlManager = CacheManager.getInstance();

        String publicationId = this.loader.publicationId;
        long publicationTime = this.loader.publicationTime;

        synchronized (dlManager) {
            // Iterates a copy of the entries taken while holding the manager's lock. A download
            // matches when its title equals the loader's id ignoring case and its fileSize equals
            // the loader's time, e.g. title "Pub1" with size 42 matches id "pub1" at time 42.
            ArrayList<PublicationDownload> downloads = new ArrayList<PublicationDownload>(dlManager.entries.values());
            for (PublicationDownload dl : downloads) {
                if (dl.autoStart == false) {
                    String title = dl.title;
                    long fileSize = dl.fileSize;

                    if (title != null && publicationId != null && title.equalsIgnoreCase(publicationId) && fileSize == publicationTime) {
                        dl.cancel();
                    }
                }
            }
        }

        // The field is nulled after release so a later initV8 builds a new engine instead of
        // reporting success with the released one.
        if (this.loader.v8Manager != null) {
            ((PSCV8Manager)this.loader.v8Manager).release();
            this.loader.v8Manager = null;
        }
        this.loader.data = null;

        // Resetting lastId and lastUpdate alongside currentPublication makes getCurrentLoader
        // return null afterwards.
        if (reload == false) {
            PublicationRegistry.getInstance().currentPublication = null;
            PublicationRegistry.getInstance().lastId = null;
            PublicationRegistry.getInstance().lastUpdate = 0L;

            if (!this.silent) {
                CallbackDispatcher.getInstance().dispatchPublicationEvent(type, publication, null);
            }
        } else {
            PSCPublicationModel publicationModel = PublicationRegistry.getInstance().findModelByPublication(publication);

            // A reload goes ahead only for a synced model: its download id and update time become
            // the registry's last id and update, and the cached loader for that pair opens with
            // reload set, which sends Reload instead of Display.
            if (publicationModel != null && publicationModel.hasBeenSynced()) {
                String newId = publicationModel.getDownloadId();
                long newUpdate = publicationModel.getDownloadUpdatedAt();
                PublicationRegistry.getInstance().lastId = newId;
                PublicationRegistry.getInstance().lastUpdate = newUpdate;
                PublicationLoader newLoader = PublicationCache.getInstance().getLoader(newId, newUpdate);
                newLoader.openPublication(publication, newId, newUpdate, true, this.silent);
            } else {
                // Otherwise a NotAllowed error is reported, followed by Close; both are suppressed
                // when silent.
                PSCException exception = new PSCException(PSCException.PSCExceptionType.NotAllowed);

                if (!this.silent) {
                    CallbackDispatcher.getInstance().dispatchPublicationEvent(PublicationEvent.DisplayError, publication, exception);
                    CallbackDispatcher.getInstance().dispatchPublicationEvent(type, publication, null);
                }
            }
        }
    }
}
