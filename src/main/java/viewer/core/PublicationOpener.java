/*
 * Opens a publication in a worker task. It looks up the publication's model in the registry. A
 * model that has been synced gets a loader from the cache for its download id and update time. The
 * registry records the publication, id and time as current, and the loader opens it. A missing or
 * unsynced model fails as NotAllowed, and a null loader fails as Unknown. Either failure becomes a
 * DisplayError event unless silent.
 */
package viewer.core;

import app.publication.cache.PublicationRegistry;
import app.publication.download.PublicationCache;
import app.publication.download.PublicationLoader;
import app.sdk.events.CallbackDispatcher;
import app.sdk.events.CallbackDispatcher.PublicationEvent;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

public class PublicationOpener
        implements Runnable {
	public final PSCPublication publication;
	/**
	 * When true, failure events are not dispatched here, and the flag is also passed to the
	 * loader's open call.
	 */
	public final boolean silent;
	
	
	public PublicationOpener(ViewerImpl viewer, PSCPublication publication,
			boolean silent) {
		this.publication= publication;
		this.silent= silent;
	}
	
	
	@Override
	public void run() {
		PublicationRegistry registry= PublicationRegistry.getInstance();
		PSCPublicationModel pubObj= registry.findModelByPublication(this.publication);
		PublicationEvent event= PublicationEvent.DisplayError;
		if (pubObj != null && pubObj.hasBeenSynced()) {
			String id= pubObj.getDownloadId();
			long mtime= pubObj.getDownloadUpdatedAt();
			PublicationLoader task= PublicationCache.getInstance()
				.getOrCreateLoader(id, mtime, true);
			if (task != null) {
				// The registry's current fields are written before openPublication runs, so
				// anything reading them during the open already sees this publication.
				registry.currentPublication= this.publication;
				registry.lastId= id;
				registry.lastUpdate= mtime;
				task.openPublication(this.publication, id, mtime, false,
					this.silent);
			} else {
				PSCException ex= new PSCException(
					PSCException.PSCExceptionType.Unknown);
				if (!this.silent) {
					CallbackDispatcher.getInstance().dispatchPublicationEvent(
						event, this.publication, ex);
				}
			}
		} else {
			PSCException ex= new PSCException(
				PSCException.PSCExceptionType.NotAllowed);
			if (!this.silent) {
				CallbackDispatcher.getInstance().dispatchPublicationEvent(
					event, this.publication, ex);
			}
		}
	}
}
