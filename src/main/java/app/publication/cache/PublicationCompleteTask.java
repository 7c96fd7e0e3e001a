/*
 * Clears the downloads held by the cached publication's model. It dispatches an Update event when
 * clearDownloads reports a change, and then calls the callback's onComplete with the given
 * publication.
 */
package app.publication.cache;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCPublication;

import app.sdk.events.CallbackDispatcher;

public class PublicationCompleteTask implements Runnable {
    public final CachedPublication cachedPublication;
    public final PSCPublication publication;
    public final PSCPublication.PSCPublicationCacheCallback callback;

    public PublicationCompleteTask(CachedPublication cachedPublication, PSCPublication publication, PSCPublication.PSCPublicationCacheCallback callback) {
        this.cachedPublication = cachedPublication;
        this.publication = publication;
        this.callback = callback;
    }

    @Override
    public void run() {
        PSCPublicationModel model = this.cachedPublication.getModel();
        // Without a model, the task returns early and the callback is not called.
        if (model == null) {
            return;
        }

        // The Update event is dispatched only when clearDownloads(true) returns true.
        if (model.clearDownloads(true)) {
           CallbackDispatcher.getInstance().dispatchPublicationEvent(CallbackDispatcher.PublicationEvent.Update, this.publication, null);
        }

        if (this.callback != null) {
            this.callback.onComplete(this.publication);
        }
    }
}
